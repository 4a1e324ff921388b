package com.obnomex.epaper;

/**
 * Constants of the e-paper layer; the brand app's Consts extends this class and sets them.
 */
public class Consts {

    public static Consts get;

    public String ERASMO_WEB_VIEW_LOGIN_REDIRECT_DOMAIN;
    /** Format: URL-encoded redirect, client id, PKCE S256 challenge. */
    public String ERASMO_WEB_VIEW_LOGIN_PATH;
}
