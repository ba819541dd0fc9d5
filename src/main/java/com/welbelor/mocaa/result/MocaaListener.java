/*
 * Groups the callback interfaces through which results are handed back: most take a MocaaResult,
 * MocaaApiResult, MocaaAuthResult or MocaaBillingResult, some with extra values such as user ids,
 * a device token or lists. Several interfaces extend ApiListener and add nothing, so one
 * implementation of onResult(MocaaApiResult) fits any of them.
 */
package com.welbelor.mocaa.result;

import com.google.android.gms.games.achievement.Achievement;

import java.util.List;

public class MocaaListener
{
    /**
     * Extends ApiListener only, so it receives a MocaaApiResult; the same holds for
     * DisconnectListener and LogoutListener.
     */
    public interface CheckMaintenanceListener extends ApiListener {}
    public interface CouponListener
    {
        void onClosed();
        void onResult(MocaaCouponResult result);
    }
    public interface DeepLinkListener
    {
        void onDeepLinkRequest(final int gameAccountNo, final String deepLink);
    }
    public interface DisconnectListener extends ApiListener {}
    public interface DisconnectResultListener
    {
       void onResult(MocaaAuthResult result);
    }
    public interface InitializeListener
    {
        /**
         * Receives the result together with a maintenance flag and a message: the maintenance
         * message, or the error's text when the maintenance check fails.
         */
        void onResult(MocaaResult result, boolean isMaintenance, String message);
    }
    /**
     * Receives only an integer result code, with no error object or description.
     */
    public interface Listener
    {
        void onResult(int resultCode);
    }
    public interface PopupListener
    {
        void onClosed();
    }
    public interface ApiListener
    {
        void onResult(MocaaApiResult result);
    }
    public interface LoginApiListener
    {
        void onResult(MocaaApiResult result, String userId, String email);
    }
    public interface LoginResultListener
    {
        void onResult(MocaaAuthResult result, String userId, String email, String displayName);
    }
    public interface LoadPartnerListener
    {
        void onResult(MocaaResult result);
    }
    public interface CancelPartnerListener
    {
        void onResult(MocaaResult result);
    }
    public interface LogoutListener extends ApiListener {}
    public interface LogoutResultListener
    {
        void onResult(MocaaAuthResult result);
    }
    /**
     * Implementers must supply both onClosed from PopupListener and this onResult.
     */
    public interface PopupResultListener extends PopupListener
    {
        void onResult(MocaaResult result);
    }
    public interface PurchaseListener
    {
        void onResult(MocaaBillingResult result);
    }
    public interface PushRegistListener
    {
       void onResult(MocaaResult result, String deviceToken);
    }
    public interface SetBillingStoreListener
    {
        void onResult(MocaaResult result);
    }
    public interface UnconsumedListener
    {
        /**
         * Gets the overall result along with a list of MocaaBillingResult entries.
         */
        void onResult(MocaaResult result, List<MocaaBillingResult> billingResultEntryList);
    }
    public interface ForceConsumeAllProductsListener
    {
        void onResult(MocaaResult result);
    }
    public interface PauseListener
    {
        void onResult(MocaaResult result);
    }
    public interface ResumeListener
    {
        void onResult(MocaaResult result);
    }
    public interface LoadAchievementsListener
    {
        /**
         * The list holds Google Play Games Achievement objects, which ties this interface to that
         * library.
         */
        void onResult(MocaaResult result, List<Achievement> listAchievement);
    }
}
