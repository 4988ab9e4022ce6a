package com.zenlator.audio;

import android.os.Handler;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Singleton pool of ten slots keyed "q1".."q10", each mapping to its number as a string; a taken
 * slot waits in pending until it is released back.
 */
public class TokenPool {
	public HashMap<String, String> available = new HashMap<String, String>();
	public LinkedList<String> pending = new LinkedList<String>();
	private static TokenPool instance;

	private Handler handler = new Handler();

	private TokenPool() {
		// initialize all slots
		fillSlots();

	}

	Runnable refill = new Runnable() {
		@Override
		public void run() {
			releaseOldest();
		}
	};

	public static TokenPool getInstance() {
		if (instance == null) {
			synchronized (TokenPool.class) {
				if (instance == null) {
					instance = new TokenPool();
				}
			}
		}
		return instance;
	}

	// if the token is available, move it to the pending list and
	// schedule its release after 30 minutes
	public void take(String token) {
		String tok = available.get(token);
		if (tok != null) {
			pending.add(tok);
			available.remove(token);

			// Each take schedules one release 30 minutes (1800000 ms) later; releases free slots
			// oldest first, not necessarily the slot just taken.
			handler.postDelayed(refill, 1800000);
		}
	}

	public void fillSlots() {
		for (int i = 1; i < 11; i++) {
			String ii=String.valueOf(i);
			available.put("q" + ii, ii);

		}
	}

	// return the oldest pending token back to the available pool
	public void releaseOldest() {
		// getFirst throws NoSuchElementException on an empty list, so every call must follow a
		// successful take.
		String tk = pending.getFirst();
		pending.removeFirst();
		if (tk != null) {
			available.put("q" + tk, tk);
		}
	}

}
