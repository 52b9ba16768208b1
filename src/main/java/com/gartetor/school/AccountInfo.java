package com.gartetor.school;

/**
 * An account that the bound-apps reply lists beside the web apps; the app only collects them.
 */
public class AccountInfo {
}
