// Stand-in for com.facebook.GraphRequest (Facebook SDK, a sign-in service): the /me request. It
// answers on the main thread with what the stand-in knows of the signed-in user, an id and a name;
// it has no email to give.
package com.facebook

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

class GraphRequest private constructor(
    private val accessToken: AccessToken,
    private val callback: GraphJSONObjectCallback
) {
    var parameters: Bundle = Bundle()

    interface GraphJSONObjectCallback {
        fun onCompleted(obj: JSONObject, response: GraphResponse?)
    }

    fun executeAsync() {
        Handler(Looper.getMainLooper()).post {
            val me = JSONObject().put("id", accessToken.userId).put("name", "Usuário Facebook")
            callback.onCompleted(me, GraphResponse())
        }
    }

    companion object {
        @JvmStatic
        fun newMeRequest(accessToken: AccessToken, callback: GraphJSONObjectCallback): GraphRequest =
            GraphRequest(accessToken, callback)
    }
}
