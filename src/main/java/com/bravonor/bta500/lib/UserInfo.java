package com.bravonor.bta500.lib;

/**
 * The logged-in user as Settings holds it. No member is read yet.
 */
public class UserInfo {
}
