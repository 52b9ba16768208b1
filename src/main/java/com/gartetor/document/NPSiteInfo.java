/*
 * Adds nothing to RssSiteInfo and inherits every field and accessor unchanged.
 */
package com.gartetor.document;

public class NPSiteInfo extends RssSiteInfo {
}
