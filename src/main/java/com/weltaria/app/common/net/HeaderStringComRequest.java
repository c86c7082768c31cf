/*
 * Volley string request whose form parameters are a map supplied at construction, sent with
 * Volley's default retry policy.
 */
package com.weltaria.app.common.net;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class HeaderStringComRequest extends StringRequest {
    private HashMap<String, String> paramsMap;
    public HeaderStringComRequest(int method, String url,HashMap<String, String> params, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.paramsMap = params;
        setRetryPolicy(new DefaultRetryPolicy());
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // When no map was given, the base class's parameters are used instead, so a null map never
        // reaches Volley as the body source.
        return paramsMap != null ? paramsMap : super.getParams();
    }
}
