/*
 * Carries the three values of one activity result, the request code, the result code and the
 * returned Intent, as final fields set once in the constructor.
 */
package lock.app.core.common.util;

import android.content.Intent;

public class ActivityResultEvent {

    public final int requestCode;
    public final int resultCode;
    public final Intent data;

    public ActivityResultEvent(int requestCode, int resultCode, Intent data) {
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
    }
}
