/*
 * Gathers the app's shared constant values in one class. These are numeric codes for button
 * states, receiver results, permission requests, sort orders, sections and notifications, plus
 * millisecond durations, folder and extension strings, and string keys for intents, preferences,
 * extras, notification channels and JSON fields. No methods or mutable state are involved, and
 * callers read the static fields directly. A key only works if the writer and the reader use the
 * same constant, so a value must never be changed on one side only. Some distinct constants hold
 * identical strings, as noted where they occur.
 */
package com.valnerix.android.constant;

/**
 * Every primitive and String field here is a compile-time constant, so Java copies its value into
 * each class that reads it. After a value is edited, every reader must be recompiled or it keeps
 * the old value. The CharSequence fields are not compile-time constants and are read at run time
 * instead.
 */
public class Constant {

    /**
     * Three-state value: -1 is kept apart from 0 and 1 so that "not yet known" is never mistaken
     * for a real unchecked state.
     */
    public static final int BTN_STATE_UNKNOWN = -1;
    public static final int BTN_STATE_CHECKED = 1;
    public static final int BTN_STATE_UNCHECKED = 0;

    /**
     * Seven consecutive, distinct codes from 8344 to 8350. A new code must avoid this range, or
     * two results would share a number and become indistinguishable.
     */
    public static final int RECEIVER_UPDATE_PROGRESS = 8344;
    public static final int RECEIVER_DOWNLOAD_ERROR = 8345;
    public static final int RECEIVER_DOWNLOAD_CANCEL = 8346;
    public static final int RECEIVER_DOWNLOAD_PAUSE = 8347;
    public static final int RECEIVER_DOWNLOAD_RESUME = 8348;
    public static final int RECEIVER_DISMISS = 8349;
    public static final int RECEIVER_WAIT = 8350;

    /**
     * The cache folder name differs from the download folder name only by a leading dot, which on
     * Unix-like file systems such as Android's conventionally hides the entry from ordinary
     * listings.
     */
    public static final String FILE_DOWNLOAD_PATH = "/Frogo Player";
    public static final String FILE_CACHE_PATH = "/.Frogo Player";

    //VK TAGS
    public static final String VK_ACCESS_TOKEN = "access_token";
    /**
     * Matched against authorization results by exact, case-sensitive string comparison, so the
     * spelling must stay as it is.
     */
    public static final String VK_ACCESS_DENIED = "access_denied";

    public static final String TAG_VK_AUTH_URL = "api_url";

    public static final String TAG_VK_API_VERSION = "vk_api_version";

    // Durations in milliseconds
    public static final int one_second = 1000;
    /**
     * Derived values: one_minute is 60 × one_second = 60 × 1000, and one_hour is 60 × one_minute =
     * 3600 × 1000. For example, 90 seconds is 90 × one_second = 90000 ms, and 5400000 / one_hour
     * gives 1 under integer division, dropping the half hour.
     */
    public static final int one_minute = 60000;
    /**
     * All three are int, so a product of them stays in int arithmetic. Integer.MAX_VALUE is
     * 2147483647, so 597 × one_hour = 2149200000 overflows to a negative number unless one operand
     * is first widened to long.
     */
    public static final int one_hour = 3600000;
    /**
     * The two extensions keep downloaded files and cached files apart by suffix as well as by
     * folder.
     */
    public static final String type_download = ".mp3";
    public static final String type_cache = ".frogo";
    public static final String ALL = "all";
    /**
     * Ten distinct request codes, 1000 to 1009, one per kind of request, so the code that comes
     * back with a result identifies which request it answers.
     */
    public static final int PERMISSION_READ_ALL_SONGS = 1000;
    public static final int PERMISSION_READ_ALBUMS = 1001;
    public static final int PERMISSION_READ_ARTISTS = 1002;
    public static final int PERMISSION_READ_PLAYLISTS = 1003;
    public static final int PERMISSION_READ_FOLDERS = 1004;
    public static final int PERMISSION_DOWNLOAD = 1005;
    public static final int PERMISSION_CACHE = 1006;
    public static final int PERMISSION_DOWNLOAD_APK = 1007;
    public static final int PERMISSION_WRITE_DB = 1008;
    public static final int PERMISSION_PHONE_STATE = 1009;

    /**
     * Single-letter subfolder segments, each starting with "/", meant to be appended to a base
     * path. For example, a cache folder string followed by CACHE_FOLDER_MY_MUSIC ends in "/m". All
     * eight letters differ, so no two categories share a subfolder.
     */
    public static final String CACHE_FOLDER_MY_MUSIC = "/m";
    public static final String CACHE_FOLDER_MY_PLAYLIST = "/p";
    public static final String CACHE_FOLDER_MY_FRIENDS = "/o";
    public static final String CACHE_FOLDER_POPULAR = "/r";
    public static final String CACHE_FOLDER_FIND = "/f";
    public static final String CACHE_FOLDER_SEARCH = "/s";
    public static final String CACHE_FOLDER_CHART_MUSIC = "/u";
    public static final String CACHE_FOLDER_NEW_MUSIC = "/y";

    public static final int ITEM_PER_ADS = 23;
    /**
     * Declared float, so they can be passed where a float is expected without a cast. 0 and 30 are
     * the two values to switch between.
     */
    public static final float IC_ELEVATION_DISABLE = 0;
    public static final float IC_ELEVATION_ENABLE = 30;

    /**
     * Five distinct, contiguous values from 0 to 4. Title and artist each come as an ascending and
     * a descending pair, with last-added as a fifth order.
     */
    public static final int SORT_BY_TITLE_ASC = 0;
    public static final int SORT_BY_TITLE_DESC = 1;
    public static final int SORT_BY_ARTIST_ASC = 2;
    public static final int SORT_BY_ARTIST_DESC = 3;
    public static final int SORT_BY_LAST_ADDED = 4;

    /**
     * Nine distinct values from -1 to 7, declared out of numeric order. SECTION_FIND is the only
     * negative value and SECTION_SEARCH is 0, so any code that treats 0 or a negative number as
     * "unset" would misread these two sections.
     */
    public static final int SECTION_MY_MUSIC = 2;
    public static final int SECTION_PLAYLIST_SONGS = 3;
    public static final int SECTION_FRIEND_SONGS = 4;
    public static final int SECTION_DOWNLOADS = 5;
    public static final int SECTION_CHART_SONGS = 6;
    public static final int SECTION_NEW_SONGS = 7;
    public static final int SECTION_POPULAR = 1;
    public static final int SECTION_SEARCH = 0;
    public static final int SECTION_FIND = -1;

    /**
     * Action strings are compared by exact value. audio_service_action_audio holds "audio", the
     * same value as tag_audio, so the two cannot be told apart wherever strings are compared.
     */
    public static final String audio_service_action_audio = "audio";
    public static final String audio_service_action_start = "start_action";
    public static final String audio_service_action_dismiss = "dismiss_action";
    public static final String audio_service_action_resume = "resume_action";
    public static final String audio_service_action_pause = "pause_action";
    public static final String audio_service_action_cancel = "cancel_action";
    public static final String audio_service_action_prev = "prev";
    public static final String audio_service_action_next = "next";
    public static final String audio_service_action_play = "play";
    /**
     * Key under which a command is carried, separate from the action values above.
     */
    public static final String audio_service_command = "command";

    public static final String INTENT_ACTION_LOCAL_PLAYER = "local_player";
    public static final String INTENT_ACTION_VK_PLAYER = "vk_player";
    public static final String INTENT_CUSTOM_ACTION_PAUSE = "pause";
    public static final String INTENT_CUSTOM_ACTION_DISMISS = "dismiss";
    /**
     * Event names, each unique within this group, so one name never stands for two events. Note
     * that EBA_SEARCH_VK ("searchVK") and EBA_VK_SEARCH ("getSearch") have similar names but
     * different values.
     */
    public static final String EBA_STOP_TIMER_STOPWATCH = "stopTimerStopwatch";
    public static final String EBA_START_TIMER_STOPWATCH = "startTimerStopwatch";
    public static final String EBA_STOP_TIMER_AUDIO_COUNT = "stopTimerAudioCount";
    public static final String EBA_START_TIMER_AUDIO_COUNT = "startTimerAudioCount";
    public static final String EBA_USER_SONGS = "getUserSongs";
    public static final String EBA_PLAYLIST_SONGS = "getPlaylistSongs";
    public static final String EBA_PLAYLISTS = "getPlaylists";
    public static final String EBA_POPULAR_SONGS = "getPopularSongs";
    public static final String EBA_CHART_SONGS = "getChartSongs";
    public static final String EBA_NEW_SONGS = "getNewSongs";
    public static final String EBA_SIMILAR_SONGS = "getSimilarTracks";
    public static final String EBA_FRIENDS = "getFriends";
    public static final String EBA_LOGIN_VK = "loginVK";
    public static final String EBA_LOGOUT_VK = "logoutVK";
    public static final String EBA_PLAY_ALL_LOCAL_AUDIOS = "playAllLocalAudios";
    public static final String EBA_PLAY_ALL_VK_AUDIOS = "playAllVKAudios";
    public static final String EBA_OPEN_MENU = "openMenu";
    public static final String EBA_SEARCH_VK = "searchVK";
    public static final String EBA_SEARCH_LOCAL = "searchLocal";
    public static final String EBA_START_VK_AUDIO = "start_vk_audio";
    public static final String EBA_START_LOCAL_AUDIO = "start_local_audio";
    public static final String EBA_VK_SEARCH = "getSearch";
    public static final String EBA_UPDATE_LIST = "updateList";
    public static final String EBA_GO_BACK = "goBack";
    public static final String EBA_SHOW_OFFLINE_SNACKBAR = "showOfflineSnackbar";
    public static final String EBA_SHOW_LOCAL_PLAYLIST = "showLocalPlaylistFragment";
    public static final String EBA_SHOW_VK_PLAYLISTS = "showVKPlaylistsFragment";
    public static final String EBA_SHOW_VK_FRIENDS = "showVKFriendsFragment";
    public static final String EBA_SHOW_VK_FIND_ARTIST = "showVKFindArtistFragment";
    public static final String EBA_SHOW_VK_FIND_SIMILAR = "showVKFindSimilarFragment";
    public static final String EBA_SHOW_LOCAL_ALBUM_SONGS = "showLocalAlbumFragment";
    public static final String EBA_SHOW_LOCAL_ARTIST_SONGS = "showLocalArtistFragment";
    public static final String EBA_CHECK_IS_AMK = "checkIsAmk";


    /**
     * Preference keys in a key-value store are looked up by exact string, so renaming a value
     * leaves data saved under the old key unreachable through the new one.
     */
    public static final String pref_timer_sec = "timer_sec";
    public static final String pref_timer_count = "timer_count";
    public static final String pref_use_sd_card = "use_sd_card";
    public static final String pref_is_first_open = "is_first_open";
    public static final String pref_file_path = "file_path";
    public static final String pref_photo_200 = "photo_200";
    public static final String pref_name = "name";
    public static final String pref_surname = "surname";
    public static final String pref_vk_audio_last_section = "last_section";
    public static final String pref_last_time_millis = "last_time_millis";
    public static final String pref_shuffle_state = "shuffle_state";
    public static final String pref_repeat_state = "repeat_state";
    public static final String pref_audio_sort = "local_audio_sort";
    public static final String pref_fast_scroll = "fast_scroll";
    public static final String pref_auto_cache = "auto_cache";
    public static final String pref_auto_cache_categories = "auto_cache_categories";
    public static final String pref_only_cache = "only_cache";
    public static final String pref_theme_is_dark = "theme_is_dark";
    public static final String pref_tree_file_path = "tree_file_path";
    public static final String pref_clicked_ads = "clicked_ads";


    public static final String slash = "/";
    /**
     * Holds "access_token", the same string as VK_ACCESS_TOKEN, so in any one store or bundle both
     * constants address the same entry.
     */
    public static final String pref_vk_user_token = "access_token";
    public static final String pref_vk_user_id = "user_id";
    public static final String pref_vk_enable = "vk_enable";
    public static final String pref_is_amk = "is_amk";
    public static final String pref_vk_ver = "vk_ver";
    public static final String pref_vk_user_cookies = "vk_cookies";
    public static final String pref_auto_scan = "auto_scan";
    public static final String pref_audio_session_id = "audio_session_id";
    public static final String pref_rewarded_ads_status = "rewarded_ads_is_enable";
    public static final String pref_rewarded_ads_last_date = "rewarded_ads_last_date";
    public static final String pref_ads_url = "ads_url";
    public static final String pref_ads_img = "ads_img";
    public static final String pref_ads_status = "ads_status";
    public static final String STATUS = "status";

    public static final String tag_local_audio = "local_audio";
    public static final String tag_vk_audio = "vk_audio";
    public static final String tag_local_playlist = "local_playlist";
    public static final String tag_vk_playlist = "vk_playlist";
    public static final String tag_local_artist = "local_artist";
    public static final String tag_vk_user = "vk_user";
    public static final String tag_local_album = "local_album";
    public static final String tag_target_audio = "target_audio";
    public static final String tag_is_success_download = "is_success_download";

    /**
     * tag_title shares the value "title" with json_title, and tag_last_section below shares
     * "last_section" with pref_vk_audio_last_section. Within one map, each pair reads and writes
     * the same entry.
     */
    public static final String tag_title = "title";
    public static final String tag_type = "type";
    public static final String tag_artist_name = "artist_name";
    public static final String tag_artist_id = "artist_id";
    public static final String tag_album_id = "album_id";
    public static final String tag_playlist_name = "playlist_name";
    public static final String tag_playlist_id = "playlist_id";
    public static final String tag_total_caching_count = "total_caching_count";
    public static final String tag_audio_receiver_is_loading = "is_loading";
    public static final String tag_audio_receiver_is_paused = "is_paused";
    public static final String tag_buffer_ms = "buffer_ms";
    public static final String tag_playing_ms = "playing_ms";

    public static final String tag_current_download_progress = "current_download_progress";
    public static final String tag_last_cached_count = "last_cached_count";
    public static final String tag_total_download_progress = "total_download_progress";
    public static final String tag_total_downloading_count = "total_downloading_count";
    public static final String tag_last_downloaded_count = "last_downloaded_count";
    public static final String tag_audio_duration = "audio_duration";
    public static final String tag_local_audio_id = "local_audio_id";
    public static final String tag_def_string = "default";
    public static final String tag_audio = "audio";
    public static final String tag_last_section = "last_section";
    public static final String TAG_IS_ENABLE_NOTIFICATION = "is_enable_notification";
    //NOTIFICATION CHANNELS
    public static final String NOTIFICATION_CHANNEL_ID = "channel_notification";
    /**
     * Android keeps a notification channel under its id once it is created. Changing an id here
     * creates a new channel, and the old one stays registered on devices until it is deleted.
     */
    public static final String NOTIFICATION_CHANNEL_PLAYER_ID = "channel_player";
    public static final String NOTIFICATION_CHANNEL_DOWNLOAD_PROGRESS_ID = "channel_download_progress";
    public static final String NOTIFICATION_CHANNEL_CACHE_PROGRESS_ID = "channel_cache_progress";
    public static final String NOTIFICATION_CHANNEL_HEADSET_ID = "headset";
    //NOTIFICATION TAGS
    public static final int NOTIFICATION_ID = 101;
    /**
     * Channel display names are typed as CharSequence, the type Android's NotificationChannel
     * constructor takes for a name.
     */
    public static final CharSequence NOTIFICATION_CHANNEL_NAME = "Default";
    public static final CharSequence NOTIFICATION_CHANNEL_PLAYER_NAME = "Player";
    public static final CharSequence NOTIFICATION_CHANNEL_DOWNLOAD_PROGRESS_NAME = "Download Progress";
    public static final CharSequence NOTIFICATION_CHANNEL_CACHE_PROGRESS_NAME = "Cache Progress";
    public static final CharSequence NOTIFICATION_CHANNEL_HEADSET_NAME = "Headset";
    /**
     * Notification ids 101, 102, 104, 105 and 106 are all distinct. Posting again with the same id
     * replaces the earlier notification of that kind, without touching the others.
     */
    public static final int NOTIFICATION_PLAYER_ID = 102;
    public static final int NOTIFICATION_DOWNLOAD_PROGRESS_ID = 105;
    public static final int NOTIFICATION_CACHE_PROGRESS_ID = 106;
    public static final int NOTIFICATION_HEADSET_ID = 104;
    public static final String TAG_CHAMELEON_ICON = "chameleon_icon";
    public static final String TAG_CHAMELEON_TITLE = "chameleon_title";
    public static final String TAG_CHAMELEON_DESC = "chameleon_desc";
    public static final String TAG_CHAMELEON_URL = "chameleon_url";
    public static final String TAG_CHAMELEON_APK_NAME = "chameleon_apk_name";
    public static final String TAG_CHAMELEON_ID = "chameleon_id";
    public static final String TAG_CHAMELEON_IS_APK = "chameleon_is_apk";
    public static final String TAG_PLUGIN_URLS = "plugin_urls";
    public static final String TAG_NOTIFICATION_MESSAGE = "notification_message";
    public static final String TAG_LAST_APP_ID = "last_app_id";
    public static final String TAG_LAST_APP_VERSION_CODE = "last_app_version_code";
    public static final String TAG_LAST_APP_NEWS = "last_app_news";
    public static final String TAG_LAST_APP_URL = "last_app_url";
    public static final String TAG_LAST_APP_APK_NAME = "last_app_apk_name";
    public static final String TAG_LAST_APP_IS_APK = "last_app_is_apk";
    public static final String TAG_PROMO_AUDIO = "promo_audio";
    public static final String TAG_PROMO_REPOST = "promo_repost";
    public static final String TAG_UPDATE_SKIP_VISIBILITY = "update_skip_visibility";
    /**
     * AMK holds "payments", which matches neither pref_is_amk ("is_amk") nor EBA_CHECK_IS_AMK
     * ("checkIsAmk"). Go by these values, not by the shared name part.
     */
    public static final String AMK = "payments";

    //VK Audio
    public static final String vk_audio_action_download = "download";
    /**
     * Field names read from JSON objects. Lookups use the exact value, and the constant names do
     * not always match their values.
     */
    public static final String json_response = "response";
    public static final String json_items = "items";
    public static final String json_id = "id";
    public static final String json_owner_id = "owner_id";
    public static final String json_title = "title";
    public static final String json_artist = "artist";
    public static final String json_url = "url";
    public static final String json_download_url = "download_url";
    public static final String json_duration = "duration";
    public static final String json_fp = "fp";
    public static final String json_access_hash = "access_hash";
    /**
     * json_name and json_surname hold "first_name" and "last_name", not "name" and "surname".
     * pref_name and pref_surname, by contrast, hold "name" and "surname".
     */
    public static final String json_name = "first_name";
    public static final String json_surname = "last_name";
    /**
     * json_photo_200 and pref_photo_200 share the value "photo_200".
     */
    public static final String json_photo_200 = "photo_200";
    public static final String json_file = "file";
    public static final String json_cover = "cover";
    public static final String json_duration_seconds = "duration_seconds";
    /**
     * Declared long with value 100, unlike the int constants above, so arithmetic using it is
     * carried out in long.
     */
    public static final long DEF_TOTAL_PROGRESS = 100;
    /**
     * Database name. Changing it points to a different name, so data stored under the old name is
     * not found through the new one.
     */
    public static final String DATABASE_NAME = "frogo_player";

    /**
     * Its value "start_download" differs from audio_service_action_start ("start_action"), so the
     * two start actions are never confused.
     */
    public static final String download_service_action_start_download = "start_download";

}
