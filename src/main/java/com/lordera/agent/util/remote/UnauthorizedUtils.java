package com.lordera.agent.util.remote;

import android.app.Activity;

import com.lordera.agent.ChatMultichannel;
import com.lordera.agent.R;
import com.lordera.agent.ui.dialog.CustomAlertDialog;
import com.lordera.agent.util.MultichannelContextUtils;

import org.greenrobot.eventbus.EventBus;

import retrofit2.HttpException;

/**
 * Spreads "session no longer valid" answers of the Qismo API to the visible screen. Presenters and
 * the interceptor post an {@link UnauthorizedEvent}; the registered {@link Listener} opens a dialog
 * whose button logs the user out through ChatMultichannel.forceLogout.
 */
public class UnauthorizedUtils {

    private static final int UNAUTHORIZED = 401;
    private static final String INVALID_TOKEN = "invalid token";
    private static final String INTERCEPTOR = "MultichannelInterceptor";

    /**
     * The dialog on screen, so a burst of failed requests opens only one.
     */
    private static CustomAlertDialog dialog;

    private UnauthorizedUtils() {
    }

    public interface Listener {
        Activity getViewClass();

        void onUnauthorized(UnauthorizedEvent event);
    }

    /**
     * An unauthorized answer: its HTTP status (0 when unknown), the text shown to the user and the
     * code location that received it.
     */
    public static class UnauthorizedEvent {
        private final int code;
        private final String message;
        private final String location;

        public UnauthorizedEvent(int code, String message, String location) {
            this.code = code;
            this.message = message;
            this.location = location;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        public String getLocation() {
            return location;
        }
    }

    /**
     * True for an HTTP 401, the status the Qismo API gives an expired or revoked session.
     */
    public static boolean validate(Throwable throwable) {
        return codeOf(throwable) == UNAUTHORIZED;
    }

    /**
     * The HTTP status of the failure, 0 when it is not an HTTP answer.
     */
    private static int codeOf(Throwable throwable) {
        return throwable instanceof HttpException ? ((HttpException) throwable).code() : 0;
    }

    /**
     * Posts the error received at lineCode.
     */
    public static void postEvent(Throwable throwable, String lineCode) {
        EventBus.getDefault().post(new UnauthorizedEvent(codeOf(throwable), throwable.getMessage(), lineCode));
    }

    /**
     * Posts an error body the interceptor recognised, e.g. (401, "invalid token").
     */
    public static void postEvent(int code, String message) {
        EventBus.getDefault().post(new UnauthorizedEvent(code, message, INTERCEPTOR));
    }

    public static void register(Listener listener) {
        if (!EventBus.getDefault().isRegistered(listener)) {
            EventBus.getDefault().register(listener);
        }
    }

    public static void unRegister(Listener listener) {
        if (EventBus.getDefault().isRegistered(listener)) {
            EventBus.getDefault().unregister(listener);
        }
    }

    public static void openDialog(Listener listener, Throwable throwable) {
        openDialog(listener, new UnauthorizedEvent(codeOf(throwable), throwable.getMessage(),
                listener.getViewClass().getClass().getSimpleName()));
    }

    /**
     * Must run on the UI thread. Nothing opens while another of these dialogs is showing or the
     * screen is going away. For a 401 or an "invalid token" answer the dialog says the session has
     * ended and its button logs out; any other answer, such as "App is disabled", is only shown.
     */
    public static void openDialog(Listener listener, UnauthorizedEvent event) {
        Activity activity = listener.getViewClass();
        if (!MultichannelContextUtils.isValid(activity) || (dialog != null && dialog.isShowing())) {
            return;
        }
        boolean isLogout = event.getCode() == UNAUTHORIZED || INVALID_TOKEN.equals(event.getMessage());
        dialog = new CustomAlertDialog(activity);
        dialog.setCancelable(false);
        dialog.setOnDismissListener(d -> dialog = null);
        if (isLogout) {
            // forceLogout acts on "401" and "invalid token" only.
            String reason = event.getCode() == UNAUTHORIZED ? String.valueOf(UNAUTHORIZED) : INVALID_TOKEN;
            dialog.setButton(activity.getString(R.string.logout), null);
            dialog.setBtnCloseListener(() -> ChatMultichannel.getInstance().forceLogout(reason, event.getLocation()));
            dialog.customInfo(3, R.drawable.ic_circle_close, "Session Ended",
                    "Your session is no longer valid. Please log in again.");
        } else {
            dialog.customInfo(3, R.drawable.ic_circle_close, "Unauthorized",
                    event.getMessage() != null ? event.getMessage() : "Unauthorized");
        }
    }
}
