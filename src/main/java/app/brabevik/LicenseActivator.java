package app.brabevik;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

import org.json.JSONObject;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

// 라이선스 키 활성화 요청 코루틴 — 성공하면 키를 저장하고 라이선스 상태를 반영한다
public final class LicenseActivator extends g.f_2 implements Function2 {
    public final String licenseKey;
    public final Context context;

    public LicenseActivator(Context context, e.d_2 continuation, String licenseKey) {
        super(continuation);
        this.licenseKey = licenseKey;
        this.context = context;
    }

    @Override
    public final Object g(Object scope, Object continuation) {
        // Each call runs on a new instance bound to the given continuation.
        return ((LicenseActivator) this.h((e.d_2) continuation)).j(Unit.INSTANCE);
    }

    @Override
    public final e.d_2 h(e.d_2 continuation) {
        return new LicenseActivator(this.context, continuation, this.licenseKey);
    }

    @Override
    public final Object j(Object obj) {
        try {
            D.w.i(obj);
            // Locale.ROOT keeps the upper-casing independent of the device locale; Turkish dotted
            // i is one example.
            String key = StringsKt.trim(this.licenseKey).toString().toUpperCase(Locale.ROOT);
            JSONObject body = new JSONObject().put("key", key).put("deviceId", CellAnalysis2.deviceHash(this.context));
            LicenseStateResult response = CellAnalysis2.postLicenseRequest(this.context, "activate", body);
            // The key and the state are saved only on success. Failed responses are still returned
            // to the caller.
            if (response.flag) {
                SharedPreferences.Editor edit = this.context.getSharedPreferences("brabevik", 0).edit();
                String normalized = StringsKt.trim(key).toString().toUpperCase(Locale.ROOT);
                edit.putString("license_key", normalized).apply();
                CellAnalysis2.saveLicenseState(this.context, response);
            }
            return response;
        } catch (Throwable thrown) {
            // Checked exceptions escape unwrapped even though j declares none.
            throw rethrowUnchecked(thrown);
        }
    }

    // 검사 예외(JSONException 등)를 감싸지 않고 그대로 다시 던진다
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
