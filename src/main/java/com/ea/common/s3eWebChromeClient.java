package com.ea.common;

import android.webkit.WebChromeClient;

/**
 * The chrome client of s3eWebView's web views when AndroidWebViewAPIEnable is set; s3eWebView
 * overrides the geolocation prompt and the database quota.
 */
class s3eWebChromeClient extends WebChromeClient
{
}
