package com.fr.stable.web;

/**
 * The device a request comes from.
 */
public interface Device {
}
