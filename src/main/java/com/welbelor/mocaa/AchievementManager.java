/*
 * Wraps Play Games achievement calls so each one reports a Mocaa result code to a listener rather
 * than exposing Play Games tasks. Every call gets a fresh client through getClient. When the
 * sign-in manager is not connected or has no account, the call fails at once with
 * SDK_GOOGLE_PGS_CONNECTION_FAIL. unlock, incrementSteps and setSteps share
 * executeAchievementAction, which maps task success to NO_ERROR and any failure to the
 * connection-fail code. show is the one screen flow: it parks its listener in pendingListener, and
 * finishWithErrorCode answers it later from onActivityResult or from a failure.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import java.util.ArrayList;

/**
 * Wraps the Play Games achievements client. initialize must run first, because getClient reads
 * signIn.
 */
public class AchievementManager {

    /**
     * One achievements-client call as an object, so that executeAchievementAction can get the
     * client, run the call and attach the shared completion handling in one place.
     */
    public interface AchievementAction<T> {
        Task<T> onExecute(AchievementsClient client);
    }

    private Activity activity = null;
    private GameSignInManager signIn = null;
    /**
     * Listener of the latest show call, held until the achievements screen returns or fails. A
     * second show before then replaces it, so the earlier listener never gets a result.
     */
    private MocaaListener.ApiListener pendingListener = null;

    /**
     * Builds a new client on every call from the stored activity. It returns null instead of
     * throwing when not connected or when no account is available, and every caller treats null as
     * a connection failure.
     */
    private AchievementsClient getClient() {
        boolean isSignedIn = signIn.isConnected();
        GoogleSignInAccount account = signIn.getAccount();
        return isSignedIn && account != null ?
                Games.getAchievementsClient(this.activity, account) : null;
    }

    private void finishWithErrorCode(int errCode) {
        // The listener is taken and the field cleared before reporting, so a later finish call
        // with no new show in between finds null and reports nothing.
        final MocaaListener.ApiListener cachedListener = pendingListener;
        pendingListener = null;
        // Runs on every finish, success or failure, whether or not a listener was waiting.
        signIn.checkSignedOutOnUI();
        if (cachedListener != null) {
            cachedListener.onResult(MocaaApiResult.resultFromErrorCode(errCode));
        }
    }

    private <T> void executeAchievementAction(final MocaaListener.ApiListener listener,
                                              AchievementAction<T> action){
        AchievementsClient client = getClient();
        if(client == null) {
            if (listener != null) {
                listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_GOOGLE_PGS_CONNECTION_FAIL));
            }
            return;
        }

        // The task's value, such as the Boolean from the increment and set-steps calls, is
        // ignored. Only isSuccessful decides between NO_ERROR and the connection-fail code.
        action.onExecute(client).addOnCompleteListener(new OnCompleteListener<T>() {
            @Override
            public void onComplete(@NonNull Task<T> task) {
                if (listener != null) {
                    listener.onResult(MocaaApiResult.resultFromErrorCode(task.isSuccessful() ?
                            MocaaError.NO_ERROR : MocaaError.SDK_GOOGLE_PGS_CONNECTION_FAIL));
                }
            }
        });
    }

    public void incrementSteps(final String achievementId, final int numSteps, final MocaaListener.ApiListener listener) {
        executeAchievementAction(listener, new AchievementAction<Boolean>() {
            @Override
            public Task<Boolean> onExecute(AchievementsClient client) {
                return client.incrementImmediate(achievementId, numSteps);
            }
        });
    }

    public AchievementManager initialize(Activity activity, GameSignInManager signIn) {
        this.activity = activity;
        this.signIn = signIn;
        return this;
    }

    public void load(Activity activity, final MocaaListener.LoadAchievementsListener listener) {
        AchievementsClient client = getClient();
        if(client == null) {
            if (listener != null) {
                listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_GOOGLE_PGS_CONNECTION_FAIL), new ArrayList<Achievement>());
            }
            return;
        }

        // Passing true asks Play Games for a forced reload instead of cached data. A failed load
        // still calls the listener, with the error code and an empty list.
        client.load(true).addOnCompleteListener(new OnCompleteListener<AnnotatedData<AchievementBuffer>>() {
            @Override
            public void onComplete(@NonNull Task<AnnotatedData<AchievementBuffer>> task) {
                // A failed task has no result to read
                final AchievementBuffer achievements = task.isSuccessful() ? task.getResult().get() : null;
                int errCode = task.isSuccessful() ? MocaaError.NO_ERROR : MocaaError.SDK_GOOGLE_PGS_CONNECTION_FAIL;
                ArrayList<Achievement> achievementArr = new ArrayList<>();
                if (task.isSuccessful()) {
                    for (Achievement achievement : achievements) {
                        achievementArr.add(achievement);
                    }
                }

                if (listener != null) {
                    listener.onResult(MocaaResult.resultFromErrorCode(errCode), achievementArr);
                }

                // The buffer exists only after a successful load, and it is released after the
                // listener has returned.
                if (achievements != null) {
                    achievements.release();
                }
            }
        });
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // request code used when opening the achievements screen
            case 2142:
                // Any result code from the screen, including a cancel, is reported as NO_ERROR.
                finishWithErrorCode(MocaaError.NO_ERROR);
                break;
        }
    }

    public void setSteps(final String achievementId, final int numSteps, final MocaaListener.ApiListener listener) {
        executeAchievementAction(listener, new AchievementAction<Boolean>() {
            @Override
            public Task<Boolean> onExecute(AchievementsClient client) {
                return client.setStepsImmediate(achievementId, numSteps);
            }
        });
    }

    public void show(Activity activity, final MocaaListener.ApiListener listener) {
        // The activity passed here replaces the stored one, so getClient and
        // startActivityForResult use it. pendingListener is set first so that finishWithErrorCode
        // can deliver an immediate failure.
        this.activity = activity;
        pendingListener = listener;
        AchievementsClient client = getClient();
        if(client == null) {
            finishWithErrorCode(MocaaError.SDK_GOOGLE_PGS_CONNECTION_FAIL);
        } else {
            client.getAchievementsIntent().addOnSuccessListener(new OnSuccessListener<Intent>() {
                @Override
                public void onSuccess(Intent intent) {
                    // On success the listener is not called here; it is answered when
                    // onActivityResult receives this request code.
                    AchievementManager.this.activity.startActivityForResult(intent, 2142);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    AchievementManager.this.finishWithErrorCode(MocaaError.SDK_GOOGLE_PGS_CONNECTION_FAIL);
                }
            });
        }
    }

    public void unlock(final String achievementId, final MocaaListener.ApiListener listener) {
        executeAchievementAction(listener, new AchievementAction<Void>() {
            @Override
            public Task<Void> onExecute(AchievementsClient client) {
                return client.unlockImmediate(achievementId);
            }
        });
    }
}
