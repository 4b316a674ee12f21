/*
 * Activates a license key as a coroutine body. The key is trimmed and upper-cased, then sent with
 * a device hash in an activate request. When the response flag is set, the key is stored in shared
 * preferences and the returned license state is saved. The response is returned whether or not
 * activation succeeded.
 */
package app.brabevik;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

import org.json.JSONObject;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

// 라이선스 키 활성화 요청 코루틴 — 성공하면 키를 저장하고 라이선스 상태를 반영한다
public final class LicenseActivator extends SuspendLambda implements Function2<Object, Object, Object> {
    public final String licenseKey;
    public final Context context;

    public LicenseActivator(Context context, Continuation continuation, String licenseKey) {
        super(2, continuation);
        this.licenseKey = licenseKey;
        this.context = context;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // Each invocation builds a fresh instance through create and runs it at once with Unit as
        // the resumed value.
        return ((LicenseActivator) this.create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new LicenseActivator(this.context, continuation, this.licenseKey);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        try {
            // Rethrows if the coroutine was resumed with a failure result, before any request is
            // made.
            ResultKt.throwOnFailure(obj);
            // Locale.ROOT keeps upper-casing independent of the device language; " abc-123 "
            // becomes "ABC-123".
            String key = StringsKt.trim(this.licenseKey).toString().toUpperCase(Locale.ROOT);
            JSONObject body = new JSONObject().put("key", key).put("deviceId", CellAnalysis2.deviceHash(this.context));
            LicenseStateResult response = CellAnalysis2.postLicenseRequest(this.context, "activate", body);
            if (response.flag) {
                SharedPreferences.Editor edit = this.context.getSharedPreferences("brabevik", 0).edit();
                // Normalizing a second time changes nothing, so the stored key equals the one that
                // was sent.
                String normalized = StringsKt.trim(key).toString().toUpperCase(Locale.ROOT);
                edit.putString("license_key", normalized).apply();
                CellAnalysis2.saveLicenseState(this.context, response);
            }
            return response;
        } catch (Throwable thrown) {
            // Checked exceptions escape unwrapped even though invokeSuspend declares none.
            throw rethrowUnchecked(thrown);
        }
    }

    // 검사 예외(JSONException 등)를 감싸지 않고 그대로 다시 던진다
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the erased cast lets any
        // Throwable leave without a throws clause; the method never returns normally.
        throw (T) thrown;
    }
}
