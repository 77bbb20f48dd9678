package com.lanvotix.alfiyahmp3full;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Gère le chargement, le développement et l'enregistrement des listes de morceaux, avec indication
 * de l'état du traitement. En outre, il lance certains messages de diffusion pour signaler les
 * résultats du traitement de la liste de lecture.
 *
 */
public class Audio227554_PlaylistManager extends IntentService {

    /**
     * Set in onCreate, so it is non-null in every handler below.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The volatile fields are written from onStartCommand and onDestroy and read from
     * onHandleIntent, which runs on the worker thread of IntentService, so cancellation must be
     * visible across threads.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the value persisted in shared preferences; broadcastError reads this copy for
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by ACTION_CANCEL and never cleared on this instance; the service stops itself right
     * after.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance within the process; EXPAND and SAVE work on
     * whatever was last loaded, expanded or set here.
     */
    private static Playlist currentPlaylist;

    /**
     * Status is persisted here so readStatus, isLoading and related checks can see it from other
     * components after this instance is gone.
     */
    private static final String SHARED_PREF_FILE_NAME = "com.lanvotix.alfiyahmp3full.Audio227554.PlaylistManager";

    /**
     * Prefixe ajouté aux intentions d’action du {@link Audio227554_PlaylistManager}.
     */
    public static final String ACTION_PREFIX = "com.lanvotix.alfiyahmp3full.Audio227554.PlaylistManager.";

    /**
     * Action du paramètre qui charge une liste de morceaux à partir d’un fichier.
     * Les paramètres supplémentaires sont:
     * <ul>
     * <li> {@link #EXTRA_FILENAME} (Chaîne) — nom de fichier du playlist à charger
     * <li> {@link #EXTRA_MAX_AGE_MILLISECS} (long) - âge maximal de la liste de lecture (en millisecondes). Si la liste de lecture est plus ancienne que cet âge, il sera rejeté.
     * </ul>
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Action de paramètre pour développer une liste de morceaux.
     * Notez que l'état attendu est {@link PlaylistStatus#EXPANDING} et non
     * {@link PlaylistStatus#LOADING}!
     * Des paramètres supplémentaires permettent d'enregistrer la liste de lecture au format
     * nom de fichier donné.
     * <br>Les paramètres supplémentaires sont:
     * <ul>
     * <li> {@link #EXTRA_FILES_RES_ID} (int) — id de ressource du tableau de chaînes contenant les URL de fichier mp3
     * <li> {@link #EXTRA_TITLES_RES_ID} (int) — id de ressource du tableau de chaînes contenant les noms de fichier mp3
     * <li> {@link #EXTRA_TRACK_TYPES_RES_ID} (int) - id de ressource du tableau de chaînes contenant les types des morceaux
     * <li> {@link #EXTRA_FILENAME} (String) - nom de fichier de la liste de lecture
     * <li> {@link #EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID} (int) — id de ressource du tableau de chaînes contenant les descriptions de playlist
     * </ul>
     */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Action de paramètre pour enregistrer une liste de morceaux.
     * <br>Les paramètres supplémentaires sont:
     * <ul>
     * <li> {@link #EXTRA_FILENAME} (String) - noms de fichier de la liste de lecture
     * </ul>
     */
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Paramètre de diffusion d'annulation d'action.
     * Ceci est utilisé pour interrompre le chargement ou le développement d'une liste de lecture.
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Extra facultatif pour ACTION_LOAD: âge maximal de la liste de lecture, en millisecondes. Si la liste de lecture est plus vieux que cet âge, il sera rejeté.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Extra obligatoire pour ACTION_LOAD, qui est le nom du fichier de playlist à charger.
     */
    public static final String EXTRA_FILENAME = "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILENAME";

    /**
     * Ressource de tableau de chaînes contenant les URL des fichiers mp3 pour la notice de morceau concernée. Extra pour ACTION_EXPAND.
     */
    public static final String EXTRA_FILES_RES_ID = "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Ressource de tableau de chaînes contenant les titres des morceaux. Extra pour ACTION_EXPAND.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Ressource de tableau de chaînes contenant les descriptions de playlist. Extra pour ACTION_EXPAND.
     */
    public static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID = "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Identifiant de ressource du tableau de chaînes contenant les types des morceaux de la liste. Extra pour ACTION_EXPAND.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Extra optionnel: si la liste de lecture doit être enregistrée après son développement.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    /**
     * Intention de diffusion pour une liste de morceaux non chargée. Grâce à
     * {@link #EXTRA_STATUS STATUS}, on peut récupérer l'état de la liste de lecture.
     */
    public static final String INTENT_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";


    /**
     * Intention de diffusion pour une liste de morceaux chargée. La liste de lecture est
     * accessible avec {@link #getCurrentPlaylist()}.
     */
    public static final String INTENT_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";


    /**
     * Intention de diffusion pour une liste de morceaux enregistrée. Comporte le nom de fichier.
     */
    public static final String INTENT_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Intention de diffusion pour une liste de morceaux développée. Comporte l'identifiant de la liste.
     */
    public static final String INTENT_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Intention de radiodiffusion d’échec grave dans le chargement, l’expansion ou la sauvegarde des listes de lecture.
     */
    public static final String INTENT_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Carries PlaylistStatus.name() of the status at the time of the broadcast.
     */
    public static final String EXTRA_STATUS = "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.PLAYLIST_ID";


    /**
     * Crée une intention pour charger un playlist à partir d'un fichier résultant
     * dans une diffusion de {@link #INTENT_PLAYLIST_NOT_LOADED},
     * {@link #INTENT_PLAYLIST_LOADED} , ou (en cas d’exception grave)
     * {@link #INTENT_ERROR}.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent i = new Intent(ACTION_LOAD, null, context, Audio227554_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check in loadPlaylist, so any saved playlist is accepted regardless
        // of its timestamp.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }


    public Audio227554_PlaylistManager() {
        super("Audio227554_PlaylistManager");
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. Status is
     * FRESH, STALE, NOT_FOUND or ERROR_LOADING, or stays LOADING when the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {

                // Taken before open, so time spent opening the file does not count toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // Vérifie que le chargement n’a été ni annulé ni en échec
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long fileTimestamp = loader.timestamp;
                    long ageMillis = now - fileTimestamp;

                    // Rejects a timestamp in the future (negative age). Example: now 10,000,
                    // timestamp 4,000 and max 5,000 give age 6,000, so the result is STALE.
                    if (maxAgeMillis <= 0
                            || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Runs before the LOADED broadcast is sent from onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }

                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Lit la valeur mémorisée de PlaylistStatus à partir de la
     * préférences d’application partagées, ou {@link PlaylistStatus#UNKNOWN} quand
     * impossible de lire l’état.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same file and key as setStatus.
        SharedPreferences shared = context.getSharedPreferences(SHARED_PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (shared != null && shared.contains("STATUS")) {
            String name = shared.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    /**
     * Retourne le préfixe d’action de l’application utilisé par ce service.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets another component provide the playlist that a later EXPAND or SAVE will use without
     * loading a file.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio227554_PlaylistManager.currentPlaylist = currentPlaylist;
    }


    /**
     * A null playlist, or a null or empty filename, skips the save and goes straight to
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader so onDestroy and cancellation refer to the one doing this write.
            this.loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {

                try {

                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(INTENT_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                    // Returning here keeps a successful save from falling through to the error
                    // path.
                    return;

                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

    }

    /**
     * commit writes synchronously, so a readStatus call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences shared = getSharedPreferences(SHARED_PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (shared != null) {
            SharedPreferences.Editor editor = shared.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent errIntent = new Intent();
        errIntent.setAction(INTENT_ERROR);
        errIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status before calling this, so the extra reports the reason for the
        // failure.
        errIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) errIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) errIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errIntent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(INTENT_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Assigned before sending, so receivers calling getCurrentPlaylist get this playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(INTENT_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Renvoie la dernière liste de morceaux chargée dans
     * {@link Audio227554_PlaylistManager} (si vous êtes à l’intérieur du même processus).
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /** Vrai si le {@link Audio227554_PlaylistManager} est actuellement en cours d’expansion. */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /** Vrai si le {@link Audio227554_PlaylistManager} est en cours d’expansion ou de chargement de listes de lecture. */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving because an expand may save when it finishes.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @see android.app.IntentService#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Interrompt le chargement en cours, sauf pendant une sauvegarde,
        // ainsi que le développement en cours.
        if (status != PlaylistStatus.SAVING) {
            // While saving, the loader is left alone so a write in progress can finish. The
            // expander below is cancelled in every state.
            if (loader != null && loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 × 60 × 60 × 1000 = 86,400,000 ms is used only when the extra is absent;
                // createLoadIntent always sets 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);	// 1 day

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Assurez-vous que nous n’avons pas été annulés
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {
                        // Nous avons chargé la liste de lecture!
                        broadcastPlaylistLoaded(filename, playlist);

                    } else {
                        // Nous avons eu une erreur de chargement de la liste de lecture (par ex. le fichier n’existe pas).
                        Intent errIntent = new Intent();
                        errIntent.setAction(INTENT_PLAYLIST_NOT_LOADED);
                        errIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here comes from loadPlaylist, for example STALE or NOT_FOUND, so
                        // receivers can tell why nothing was loaded.
                        errIntent.putExtra(EXTRA_STATUS, status.name());
                        errIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(errIntent);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Requires a playlist loaded or set earlier in this process; without one this ends
                // in ERROR_EXPANDING with no ids.
                final Playlist playlistToExpand = currentPlaylist;

                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;

                    // All four resource ids are needed. The default 0 is not a valid resource id,
                    // and getStringArray throws for an unknown id.
                    final int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int resIdDescriptions = intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
                    final int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        Resources res = getResources();

                        if (res != null) {
                            // Expand the playlist.

                            this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);

                            if (this.expander != null) {
                                String[] files = res.getStringArray(resIdFiles);
                                String[] titles = res.getStringArray(resIdTitles);
                                String[] descriptions = res.getStringArray(resIdDescriptions);
                                String[] trackTypes = res.getStringArray(resIdTrackTypes);

                                // Metadata is copied from the loaded playlist; only the tracks
                                // come from the resource arrays.
                                this.expander.author = playlistToExpand.author;
                                this.expander.artwork = playlistToExpand.artwork;
                                this.expander.description = playlistToExpand.description;
                                this.expander.category = playlistToExpand.category;

                                expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();

                            }
                        }

                    }

                    // Vérifie que le développement n’a pas été annulé.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);

                        // Saving happens only after the EXPANDED broadcast, so status moves from
                        // EXPANDED through SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }

                    } else {
                        // Nous avons eu une erreur lors du développement de la liste de lecture.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static current playlist; if none exists, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(this.currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Rien n’a besoin d’être fait ici, nous avons vérifié l’annulation dans les actions LOAD et EXPAND
                // onStartCommand s’occupe de la demande d’annulation

            }
        }
    }

    /**
     * Traiter l’intention de ACTION_CANCEL avant que l’intention n’atteigne onHandleIntent.
     * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // Handled here and not in onHandleIntent, because intents there run one at a time and
            // a CANCEL would wait behind the load or expand it means to stop.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // The CANCEL intent still goes to super below and is queued, but it does nothing
                // in onHandleIntent.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
