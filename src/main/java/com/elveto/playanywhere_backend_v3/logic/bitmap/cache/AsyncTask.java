package com.elveto.playanywhere_backend_v3.logic.bitmap.cache;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * android.os.AsyncTask with the executors the image workers run on: list loads go through one
 * thread in request order, network retries through two threads.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {

	public static final Executor LIST_THREAD_EXECUTOR = Executors.newSingleThreadExecutor();

	public static final Executor DUAL_THREAD_EXECUTOR = Executors.newFixedThreadPool(2);
}
