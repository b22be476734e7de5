/*
 * Adds five bank-card recognition strings to the status fields inherited from BaseResponse.
 * Callers can reach each value either through its getter and setter or directly, because the
 * fields are public. toString joins both groups into one log line.
 */
package com.lorritor.module;

public class OCRBankResponse extends BaseResponse {

	public String getBank_card_no() {
		return bank_card_no;
	}
	public String getBank_card_photo() {
		return bank_card_photo;
	}
	public String getBank_name() {
		return bank_name;
	}
	public String getCard_type() {
		return card_type;
	}
	public String getOrg_code() {
		return org_code;
	}
	public void setBank_card_no(String bank_card_no) {
		this.bank_card_no = bank_card_no;
	}
	public void setBank_card_photo(String bank_card_photo) {
		this.bank_card_photo = bank_card_photo;
	}
	public void setBank_name(String bank_name) {
		this.bank_name = bank_name;
	}
	public void setCard_type(String card_type) {
		this.card_type = card_type;
	}
	public void setOrg_code(String org_code) {
		this.org_code = org_code;
	}
	/**
	 * These fields are public, so a direct write skips the setter; both paths change the same
	 * storage.
	 */
	public String bank_card_photo;
	public String bank_name;
	public String bank_card_no;
	public String card_type;
	public String org_code;

	@Override
	public String toString() {
		// The inherited errorcode, message, success and session_id are appended after the card
		// fields, and each value is quoted, so an unset one prints as 'null'.
		return "OCRBankResponse{" +
				"bank_card_photo='" + bank_card_photo + '\'' +
				", bank_name='" + bank_name + '\'' +
				", bank_card_no='" + bank_card_no + '\'' +
				", card_type='" + card_type + '\'' +
				", org_code='" + org_code + '\'' +
				", errorcode='" + errorcode + '\'' +
				", message='" + message + '\'' +
				", success='" + success + '\'' +
				", session_id='" + session_id + '\'' +
				'}';
	}
}
