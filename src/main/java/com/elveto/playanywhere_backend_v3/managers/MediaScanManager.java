/*
 * Declares an empty subclass of BaseManager with no members.
 */
package com.elveto.playanywhere_backend_v3.managers;

public class MediaScanManager extends BaseManager {
}
