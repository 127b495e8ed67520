package com.alleria.kidscare.configurations;

/**
 * Element type of LockAdapter's (unused) hours list.
 */
public class Hour {
}
