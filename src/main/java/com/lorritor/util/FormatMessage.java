/*
 * Turns a response code and message into display text: codes in a fixed list yield the bare
 * message, any other code is prefixed as "code:message". A lazily created singleton holds the
 * list.
 */
package com.lorritor.util;

import com.lorritor.module.BaseResponse;

import java.util.ArrayList;
import java.util.List;

public class FormatMessage {
	private static volatile FormatMessage instance;
	private List<String> errorCodes;

	private FormatMessage() {
		errorCodes = new ArrayList<String>();
		errorCodes.add("900001");
		errorCodes.add("900002");
		errorCodes.add("900003");
		errorCodes.add("900004");
		errorCodes.add("900005");
		errorCodes.add("900006");
		errorCodes.add("900007");
		errorCodes.add("900011");
		errorCodes.add("900012");
		errorCodes.add("900013");
		errorCodes.add("900014");
		errorCodes.add("900017");
	}

	public static FormatMessage getInstance() {
		// Double-checked locking; volatile on instance makes the fully built object visible to
		// other threads.
		if (instance == null) {
			synchronized (FormatMessage.class) {
				if (instance == null) {
					instance = new FormatMessage();
				}
			}
		}
		return instance;
	}

	public String formatMessage(BaseResponse response) {
		if (errorCodes.contains(response.getRet_code())) {
			return response.getRet_msg();
		} else {
			// E.g. code 123 with message Timeout gives "123:Timeout"; a null code is not in the
			// list and prints as "null:".
			return response.getRet_code() + ":" + response.getRet_msg();
		}
	}
	
	public String formatMessage(String code, String message) {
		if (errorCodes.contains(code)) {
			return message;
		} else {
			return code + ":" + message;
		}
	}

}
