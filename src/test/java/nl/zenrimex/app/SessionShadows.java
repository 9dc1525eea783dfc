/*
 * Robolectric shadows that link MediaController to MediaSession through two static registries.
 * Session records each session under its token as soon as the real constructor has run, and
 * Controller records each controller once it is built. Transport commands and media buttons find
 * their session by the controller's token and call its private mCbStub, much as the system would.
 * Session.setMetadata pushes metadata to every registered controller with the same token. A
 * session must therefore be constructed before any controller sends it a command.
 */
package nl.zenrimex.app;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.ISessionCallback;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Process;
import android.os.RemoteException;
import android.view.KeyEvent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The system's part between media controllers and sessions, which Robolectric leaves out: a
 * controller's transport commands and media buttons go to its session's callback stub, and the
 * session's metadata goes back to its controllers. Registered in robolectric.properties.
 */
public final class SessionShadows {
    /**
     * Keyed by token; for a token that no shadowed constructor registered, get returns null and
     * stub cannot read the field.
     */
    static final Map<MediaSession.Token, MediaSession> SESSIONS = new ConcurrentHashMap<>();
    /**
     * A copy-on-write list, so setMetadata walks a snapshot even if a controller is added at the
     * same time; nothing in this file removes entries.
     */
    static final List<Controller> CONTROLLERS = new CopyOnWriteArrayList<>();

    private SessionShadows() {
    }

    /** The callback stub of the session behind a token, as the system would reach it. */
    static ISessionCallback stub(MediaSession.Token token) {
        // Reads the session's private callback stub by reflection, because the framework keeps it
        // internal.
        return ReflectionHelpers.getField(SESSIONS.get(token), "mCbStub");
    }

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject
        private MediaSession session;

        @Implementation
        protected void __constructor__(Context context, String tag, Bundle sessionInfo) {
            // The real constructor runs first so that getSessionToken already returns the token
            // the session is registered under.
            Shadow.invokeConstructor(MediaSession.class, session, ClassParameter.from(Context.class, context),
                    ClassParameter.from(String.class, tag), ClassParameter.from(Bundle.class, sessionInfo));
            SESSIONS.put(session.getSessionToken(), session);
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            // The real setMetadata body does not run; metadata reaches only controllers registered
            // here whose token equals this session's token, which are first given the value and
            // then notified of the change.
            for (Controller controller : CONTROLLERS) {
                if (controller.controller.getSessionToken().equals(session.getSessionToken())) {
                    controller.setMetadata(metadata);
                    controller.executeOnMetadataChanged(metadata);
                }
            }
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject
        private MediaController controller;

        @Override
        @Implementation
        protected void __constructor__(Context context, MediaSession.Token token) {
            // Registration comes after the superclass constructor, once the controller has its
            // token.
            super.__constructor__(context, token);
            CONTROLLERS.add(this);
        }

        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent keyEvent) {
            // Wraps the key in a MEDIA_BUTTON intent, passes it to the session stub with this
            // process's pid and uid, always reports it as handled, and rethrows a RemoteException
            // unchecked.
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
            try {
                stub(controller.getSessionToken()).onMediaButtonFromController(
                        controller.getPackageName(), Process.myPid(), Process.myUid(), intent);
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
            return true;
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Controls {
        @RealObject
        private MediaController.TransportControls controls;

        private void send(Command command) {
            // TransportControls is an inner class of MediaController, and its enclosing controller
            // is read from the field this$0.
            MediaController controller = ReflectionHelpers.getField(controls, "this$0");
            try {
                command.send(stub(controller.getSessionToken()), controller.getPackageName(), Process.myPid(),
                        Process.myUid());
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Each transport method passes only the stub call it needs; send supplies the stub, the
         * caller's package name, pid and uid.
         */
        private interface Command {
            void send(ISessionCallback stub, String caller, int pid, int uid) throws RemoteException;
        }

        @Implementation
        protected void play() {
            send((s, c, pid, uid) -> s.onPlay(c, pid, uid));
        }

        @Implementation
        protected void pause() {
            send((s, c, pid, uid) -> s.onPause(c, pid, uid));
        }

        @Implementation
        protected void stop() {
            send((s, c, pid, uid) -> s.onStop(c, pid, uid));
        }

        @Implementation
        protected void skipToNext() {
            send((s, c, pid, uid) -> s.onNext(c, pid, uid));
        }

        @Implementation
        protected void skipToPrevious() {
            send((s, c, pid, uid) -> s.onPrevious(c, pid, uid));
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            // The media id and extras are passed to the stub as given, including a null extras
            // bundle.
            send((s, c, pid, uid) -> s.onPlayFromMediaId(c, pid, uid, mediaId, extras));
        }

        @Implementation
        protected void prepareFromMediaId(String mediaId, Bundle extras) {
            send((s, c, pid, uid) -> s.onPrepareFromMediaId(c, pid, uid, mediaId, extras));
        }

        @Implementation
        protected void playFromSearch(String query, Bundle extras) {
            send((s, c, pid, uid) -> s.onPlayFromSearch(c, pid, uid, query, extras));
        }
    }
}
