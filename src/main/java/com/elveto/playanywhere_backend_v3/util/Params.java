package com.elveto.playanywhere_backend_v3.util;

/**
 * Parameter type of MainManager's AsyncTask; it carries no data.
 */
public class Params {
}
