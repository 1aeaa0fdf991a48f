package br.com.pelbeno;

/**
 * Constantes de build.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "br.com.pelbeno";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "1.1.0";
    public static final int VERSION_CODE = 2;

    // ── Parametros configuraveis ──────────────────────────────────────
    // API_BASE_URL     — endereco da API PHP
    // GOOGLE_WEB_CLIENT_ID — Web Client ID OAuth 2.0 do Google

    public static final String API_BASE_URL = "https://servidor.example/api.php";
    public static final String GOOGLE_WEB_CLIENT_ID = "";

    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
