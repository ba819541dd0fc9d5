/*
 * Groups the Play Games sign-in, achievement and leaderboard helpers behind one object. The
 * constructor creates all three; initialize then sets up sign-in first and hands that sign-in
 * object to the achievement and leaderboard helpers, and onActivityResult forwards each activity
 * result to all three in the same order. Methods other than the getters return this so calls can
 * be chained.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Intent;

/**
 * 구글게임서비스의 로그인, 업적, 리더보드 관리용
 *
 */
public class PGSManager {

    /*
      * private objects
      */
    private GameSignInManager mSignIn = null;
    private AchievementManager mAchievements = null;
    private LeaderboardHelper mLeaderboard = null;
    
    /*
      * constructor
      */
    public PGSManager() {
        mSignIn = new GameSignInManager();
        mAchievements = new AchievementManager();
        mLeaderboard = new LeaderboardHelper();
    }
    
    /**
     * 로그인 객체를 초기화한 뒤, 이를 이용해 업적과 리더보드 객체를 초기화한다.
     */
    public PGSManager initialize(Activity activity, String appClientId) {
        mSignIn.initialize(activity, appClientId, true);
        mAchievements.initialize(activity, mSignIn);
        mLeaderboard.initialize(activity, mSignIn);
        return this;
    }
    
    /**
     * No request code is checked here, so each helper receives every activity result passed to
     * this method.
     */
    public PGSManager onActivityResult(final Activity activity, final int requestCode, final int responseCode, final Intent intent) {
        mSignIn.onActivityResult(activity, requestCode, responseCode, intent);
        mAchievements.onActivityResult(activity, requestCode, responseCode, intent);
        mLeaderboard.onActivityResult(activity, requestCode, responseCode, intent);
        return this;
    }

    /**
     * 게임서비스 로그인 관련 객체
     */
    public GameSignInManager getSignIn() {
        // Each getter returns the instance created in the constructor, so callers share state with
        // this manager.
        return mSignIn;
    }

    /**
     *  업적 관련 객체
     */
    public AchievementManager getAchievements() {
        return mAchievements;
    }

    /**
     *  리더보드 관련 객체
     */
    public LeaderboardHelper getLeaderboard() {
        return mLeaderboard;
    }

}
