package com.lordera.agent.util.remote;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.ResponseBody;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Builds and inspects HTTP errors in the form Retrofit delivers them.
 */
public class HttpErrorUtils {

    private HttpErrorUtils() {
    }

    /**
     * An HttpException with the given status and message, e.g. (400, "login type not valid!")
     * gives "HTTP 400 login type not valid!".
     */
    public static Throwable createError(int code, String message) {
        okhttp3.Response raw = new okhttp3.Response.Builder()
                .code(code)
                .message(message)
                .protocol(Protocol.HTTP_1_1)
                .request(new Request.Builder().url("http://localhost/").build())
                .build();
        ResponseBody body = ResponseBody.create(MediaType.parse("text/plain"), message);
        return new HttpException(Response.error(body, raw));
    }

    /**
     * True when the throwable is an HTTP error whose status is one of the given codes.
     */
    public static boolean validateError(Throwable throwable, int... codes) {
        if (!(throwable instanceof HttpException)) return false;
        int code = ((HttpException) throwable).code();
        for (int expected : codes) {
            if (code == expected) return true;
        }
        return false;
    }
}
