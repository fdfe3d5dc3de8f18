package com.dorletix.android.mapcentral.model;

/**
 * Payload of a successful registration. The app reads nothing from it: it logs in with the
 * entered name and password afterwards.
 */
public class Register {
}
