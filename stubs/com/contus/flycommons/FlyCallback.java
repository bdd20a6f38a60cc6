// Replacement of the maker's common library: the result callback of the SDK's calls.
package com.contus.flycommons;

import androidx.annotation.Nullable;
import java.util.HashMap;

public interface FlyCallback {
    void flyResponse(boolean isSuccess, @Nullable Throwable throwable, HashMap<String, Object> data);
}
