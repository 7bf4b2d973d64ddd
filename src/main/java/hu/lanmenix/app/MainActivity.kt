package hu.lanmenix.app

const val  RC_VIDEO_APP_PERM: Int = 124
/**
 * Key into REALME_CONFIG; only this file can change it.
 */
var REALME_ENV: String = "prod"
    private set

val REALME_CONFIG: HashMap<String, HashMap<String, String>> = hashMapOf(
        "devuser_xdevnet" to hashMapOf(
              "PROTO" to "http",
                "HOST" to "192.168.1.223",
                "PORT" to "3000"
        ),
        "devuser_androidap" to hashMapOf(
              "PROTO" to "https",
                "HOST" to "staging1.example",
                "PORT" to "443"
        ),
        "otherdev" to hashMapOf(
              "PROTO" to "http",
                "HOST" to "192.168.0.12",
                "PORT" to "3000"
        ),
        "qa" to hashMapOf(
              "PROTO" to "https",
                "HOST" to "staging1.example",
                "PORT" to "443"
        ),
        "staging" to hashMapOf(
              "PROTO" to "https",
                "HOST" to "staging2.example",
                "PORT" to "443"
        ),
        "prod" to hashMapOf(
              "PROTO" to "https",
                "HOST" to "service.example",
                "PORT" to "443"
        )
)

val REALME_HOST = REALME_CONFIG[REALME_ENV]?.get("HOST") ?: "localhost"
val REALME_PORT = REALME_CONFIG[REALME_ENV]?.get("PORT") ?: "3000"
val REALME_URL = (REALME_CONFIG[REALME_ENV]?.get("PROTO") ?: "http") + "://" + REALME_HOST + ":" + REALME_PORT
