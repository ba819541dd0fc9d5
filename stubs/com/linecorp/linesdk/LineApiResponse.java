/* Stand-in for the LINE SDK 4.x (not served on Maven): LineApiResponse, the answer of a LineApiClient call
 * (success with data, or an error code with LineApiError). */
package com.linecorp.linesdk;

import java.util.NoSuchElementException;

public class LineApiResponse<R> {
    private final LineApiResponseCode responseCode;
    private final R responseData;
    private final LineApiError errorData;

    private LineApiResponse(LineApiResponseCode responseCode, R responseData, LineApiError errorData) {
        this.responseCode = responseCode;
        this.responseData = responseData;
        this.errorData = errorData;
    }

    public static <T> LineApiResponse<T> createAsSuccess(T responseData) {
        return new LineApiResponse<T>(LineApiResponseCode.SUCCESS, responseData, null);
    }

    public static <T> LineApiResponse<T> createAsError(LineApiResponseCode responseCode, LineApiError errorData) {
        return new LineApiResponse<T>(responseCode, null, errorData);
    }

    public boolean isSuccess() {
        return responseCode == LineApiResponseCode.SUCCESS;
    }

    /** The data of a successful call; throws NoSuchElementException when there is none (an error answer). */
    public R getResponseData() {
        if (responseData == null) {
            throw new NoSuchElementException("response data is null (" + responseCode + ", " + errorData + ")");
        }
        return responseData;
    }
}
