// Stand-in for Firebase Auth: a local current user; every sign-in succeeds (there is no server to refuse).
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final FirebaseAuth instance = new FirebaseAuth();

    private final List<AuthStateListener> listeners = new ArrayList<>();
    /**
     * Held in memory only; Firebase keeps the signed-in user across restarts.
     */
    private FirebaseUser currentUser;

    private FirebaseAuth() {}

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() { return currentUser; }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return signIn(credential.provider + ":" + credential.token);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        // The password is ignored; Firebase rejects a wrong one.
        return signIn("password:" + email);
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        // Never fails for an e-mail already in use, unlike Firebase.
        return signIn("password:" + email);
    }

    public void signOut() {
        currentUser = null;
        notifyAllListeners();
    }

    /** As with the real one, a new listener hears the current state soon after it is added. */
    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        notifyLater(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) { listeners.remove(listener); }

    private Task<AuthResult> signIn(String key) {
        currentUser = new FirebaseUser(UUID.nameUUIDFromBytes(key.getBytes(Charset.forName("UTF-8"))).toString().replace("-", ""));
        notifyAllListeners();
        return Task.succeeded();
    }

    private void notifyAllListeners() {
        for (AuthStateListener listener : new ArrayList<>(listeners)) notifyLater(listener);
    }

    private void notifyLater(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                if (listeners.contains(listener)) listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }
}
