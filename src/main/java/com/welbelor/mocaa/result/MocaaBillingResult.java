/*
 * Carries the outcome of one billing operation: result code, store error code, product,
 * transaction and developer payload identifiers, and the purchase JSON on success. The static
 * factories choose the code and which fields are set, toJSON and parseJsonForSuccessResult write
 * and read the same keys, and a caller may attach store data and a price after construction.
 * Success is tested as result code 1 rather than through a MocaaError constant.
 */
package com.welbelor.mocaa.result;

import android.text.TextUtils;

import com.welbelor.mocaa.MocaaError;
import com.welbelor.mocaa.MocaaLog;

import org.json.JSONException;
import org.json.JSONObject;

public class MocaaBillingResult
{
    protected static final String kJSON_KEY_NAVER_INAPP_JSONTEXT = "jsontext";
    protected static final String kJSON_KEY_NAVER_INAPP_SIGNATURE = "signature";
    /**
     * Keys of the JSON written by toJSON; parseJsonForSuccessResult reads back the product,
     * transaction, payload and purchase data keys.
     */
    public static final String kJSON_KEY_RESULT_CODE = "result_code";
    public static final String kJSON_KEY_STORE_ERROR_CODE = "store_error_code";
    public static final String kJSON_KEY_PRODUCTID = "product_id";
    public static final String kJSON_KEY_TRANSACTIONID = "transaction_id";
    public static final String kJSON_KEY_DEVELOPERPAYLOAD = "developer_payload";
    public static final String kJSON_KEY_PURCHASE_DATA = "purchase_data";
    public static final String kJSON_KEY_ERROR_DESCRIPTION = "error_description";
    public static final String kJSON_KEY_STORE_DATA = "store_data";
	
	private final int mBillingResultCode;
	private final Object mErrorObject; // Exception or Etc String

	private final String mTransactionId;
	private String mDeveloperPayload;

    private final String mProductId;

	private final JSONObject mPurchaseData; // Billing Result JSONObject
    /**
     * Set only through setStoreData and returned by getStoreData; toJSON writes store_data as JSON
     * null whatever it holds.
     */
    private Object mStoreData;

    private final int mStoreErrorCode;
    /**
     * Stays 0 unless setPriceAmount is called, since no factory sets it.
     */
    private long mPriceAmount;

	private MocaaBillingResult(String productId, String transactionId, String devPayload,
							   int resultCode, JSONObject purchaseData, Object errorObj,
							   int storeErrorCode)
    {
        mProductId = productId;
        mDeveloperPayload = devPayload;
        mTransactionId = transactionId;
		mBillingResultCode = resultCode;
        mPurchaseData = purchaseData;
        mErrorObject = errorObj;
        mStoreErrorCode = storeErrorCode;
	}



    /*
    Static
     */

    public static MocaaBillingResult resultFromError(String productId, String transactionId, String devPayload, int resultCode, Object errorObject) {
        // Error results carry no purchase data and a store error code of 0, which
        // toResultDescription treats as absent.
        return new MocaaBillingResult(productId, transactionId, devPayload, resultCode, null, errorObject, 0);
    }

    public static MocaaBillingResult resultFromErrorCode(String productId, String transactionId, String devPayload, int resultCode) {
        return resultFromError(productId, transactionId, devPayload, resultCode, null);
    }

    public static MocaaBillingResult resultFromStoreError(String productId, String transactionId, String devPayload, int storeErrorCode, Object errorObject) {
        // Every store failure shares the SDK_BILLING_STORE_ERROR code; the store's own code is
        // kept separately in mStoreErrorCode.
        return new MocaaBillingResult(productId, transactionId, devPayload, MocaaError.SDK_BILLING_STORE_ERROR, null, errorObject, storeErrorCode);
    }

    public static MocaaBillingResult resultFromStoreErrorCode(String productId, String transactionId, String devPayload, int storeErrorCode) {
        return resultFromStoreError(productId, transactionId, devPayload, storeErrorCode, null);
    }

    public static MocaaBillingResult resultSuccessFromPruchaseData(String productId, String transactionId, String devPayload, JSONObject purchaseData) {
        // Marks success with result code 1, the value isSuccess tests for.
        return new MocaaBillingResult(productId, transactionId, devPayload, 1, purchaseData, null, 0);
    }

    public static MocaaBillingResult resultSuccessFromPruchaseText(final String productId, final String transactionId,
																   final String devPayload, final String purchaseJson) {
        try {
            JSONObject purchaseData = new JSONObject(purchaseJson);
            return new MocaaBillingResult(productId, transactionId, devPayload, 1, purchaseData, null, 0);
        }
        catch(JSONException e) {
            // Unparsable purchase text keeps the identifiers but stores no error object, so
            // getErrorDescription returns an empty string and only the SDK_PARSE_ERROR code
            // reports the failure.
            return new MocaaBillingResult(productId, transactionId, devPayload, MocaaError.SDK_PARSE_ERROR, null, null, 0);
        }
    }

    /**
     * Rebuilds a result from JSON in the toJSON layout: missing identifiers become empty strings
     * through optString, and purchase_data that is missing, JSON null or not an object becomes
     * null. result_code and store_error_code in the text are not read; the result is always built
     * with code 1, and text that is not valid JSON yields null.
     */
    public static MocaaBillingResult parseJsonForSuccessResult(final String jsonText) {

        MocaaBillingResult result = null;
        try {

            JSONObject object = new JSONObject(jsonText);

            String productId = object.optString(kJSON_KEY_PRODUCTID);
            String transactionId = object.optString(kJSON_KEY_TRANSACTIONID);
            String devPayload = object.optString(kJSON_KEY_DEVELOPERPAYLOAD);

            JSONObject purchaseData = object.optJSONObject(kJSON_KEY_PURCHASE_DATA);

            result = resultSuccessFromPruchaseData(productId, transactionId, devPayload, purchaseData);
        }
        catch (JSONException e) {
        }

        return result;
    }




    /*
    Public
     */

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }
	
	/**
	 * Follows the same rule as the other result types: no error object gives an empty string, an
	 * exception its localized message, and anything else its toString.
	 */
	public String getErrorDescription()
    {
        if (mErrorObject == null)
            return "";

        if (mErrorObject instanceof Exception) {
            Exception e = (Exception) mErrorObject;
            return e.getLocalizedMessage();
        } else {
            return mErrorObject.toString();
        }
    }

    public long getPriceAmount() {
        return mPriceAmount;
    }

    public String getProductId() {
        return mProductId;
    }

    public JSONObject getPurchaseData() {
        return mPurchaseData;
    }
	
	public int getResultCode() {
		return mBillingResultCode;
	}

	public Object getStoreData() {
		return  mStoreData;
	}

    public int getStoreErrorCode() {
        return mStoreErrorCode;
    }

    public String getTransactionId() {
        return mTransactionId;
    }
	
	public boolean isSuccess()
    {
		return (1 == mBillingResultCode);
	}

    public void setPriceAmount(long priceAmount) {
        mPriceAmount = priceAmount;
    }

    public void setStoreData(Object storeData) {
		mStoreData = storeData;
	}
	
	/**
	 * Null identifiers are written as empty strings and a missing purchase as JSON null, so all
	 * eight keys are present; on a JSONException the error is logged and null is returned.
	 */
	public JSONObject toJSON() {
		JSONObject result = null;
		try
        {
			result = new JSONObject();
			result.put(kJSON_KEY_RESULT_CODE, mBillingResultCode);
            result.put(kJSON_KEY_STORE_ERROR_CODE, mStoreErrorCode);
            result.put(kJSON_KEY_PRODUCTID, toSafeString(mProductId));
            result.put(kJSON_KEY_TRANSACTIONID, toSafeString(mTransactionId));
            result.put(kJSON_KEY_DEVELOPERPAYLOAD, toSafeString(mDeveloperPayload));
			result.put(kJSON_KEY_PURCHASE_DATA, (mPurchaseData != null) ? mPurchaseData : JSONObject.NULL);
			result.put(kJSON_KEY_ERROR_DESCRIPTION, (mErrorObject != null) ? mErrorObject.toString() : "");
            result.put(kJSON_KEY_STORE_DATA, JSONObject.NULL);
		}
		catch(JSONException e)
        {
		    MocaaLog.logError(MocaaLog.LogModule.MocaaBilling.toString(), e.getLocalizedMessage());
		    return null;
        }

        return result;
	}

    /**
     * Lists only non-empty identifiers, the error, a non-zero store error code and, for result
     * code 1, the purchase data indented by two spaces; e.g. store error 3 with no identifiers
     * yields the result code line followed by "StoreErrorCode:3".
     */
    public String toResultDescription()
    {
        StringBuilder builder = new StringBuilder();
        builder.append(String.format("ResultCode:%d", mBillingResultCode));
        builder.append("\n");
        
        if (!TextUtils.isEmpty(mProductId))
        {
            builder.append("ProductId:" + mProductId);
            builder.append("\n");
        }
        
        if (!TextUtils.isEmpty(mTransactionId))
        {
            builder.append("TransactionId:" + mTransactionId);
            builder.append("\n");
        }
        
        if (!TextUtils.isEmpty(mDeveloperPayload))
        {
            builder.append("DeveloperPayload:" + mDeveloperPayload);
            builder.append("\n");
        }
        
        if (mErrorObject != null) {
            builder.append("<Error>\n");
            builder.append(mErrorObject.toString());
            builder.append("\n");
        }
        
        if (mStoreErrorCode != 0) {
            builder.append(String.format("StoreErrorCode:%d", mStoreErrorCode));
            builder.append("\n");
        }

		if (1 == mBillingResultCode && mPurchaseData != null)
        {
            try
            {
                builder.append("<PurchaseData>\n");
                builder.append(mPurchaseData.toString(2));
            }
            catch (JSONException e) {}
        }

        return builder.toString();
    }

	/**
	 * Maps null to an empty string so toJSON keeps the key, since org.json's put removes a key
	 * whose value is null.
	 */
	private String toSafeString(String s)
    {
		
		return (s != null) ? s : "";
	}
}
