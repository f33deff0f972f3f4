/*
 * Splits a string on a literal separator. Empty pieces are kept except a trailing one; e.g.
 * "a;;b;" on ";" gives ["a", "", "b"].
 */
package com.tordavik.gamecard.coinche.tools;

import java.util.ArrayList;
import java.util.List;

public class Tools {
	public static String[] split(String initialMsg, String separator) {
		List<String> msg = new ArrayList<String>();
		int currentIndex = 0;
		int index = 0;

		do {
			// The separator must not be empty, or indexOf keeps returning index and the loop never
			// ends.
			currentIndex = initialMsg.indexOf(separator, index);
			if (currentIndex == -1) {
				String currentMsg = initialMsg.substring(index);
				if (currentMsg.length() > 0) msg.add(currentMsg);
				index = -1;
			} else {
				msg.add(initialMsg.substring(index, currentIndex));
				index = currentIndex + separator.length();
			}
		} while (index != -1);

		String[] result = new String[msg.size()];
		for(int i = 0;i < result.length;i++) {
			result[i] = msg.get(i);
		}
		return result;
	}

}
