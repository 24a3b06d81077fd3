package com.elveto.playanywhere_backend_v3.util;

/**
 * The (message id, action) pairs the managers declare; read through android.util.Pair.
 */
public class Pair<F, S> extends android.util.Pair<F, S> {

    public Pair(F first, S second) {
        super(first, second);
    }
}
