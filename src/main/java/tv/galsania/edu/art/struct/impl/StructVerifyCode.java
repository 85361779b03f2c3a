/*
 * Requests a verification code for the phone number set with setPhone, sending a fresh random
 * serial number with each request.
 */
package tv.galsania.edu.art.struct.impl;

import app.support.ApiUrls;

import java.util.Random;

import tv.galsania.edu.art.struct.base.StructBase;

public class StructVerifyCode extends StructBase {
	public String mPhoneNum;
	public int mSerialNum;

	public ResponseBean mBean;

	@Override
	public String getRequestUrl() {
		Random random = new Random();
		// six-digit serial number
		mSerialNum = random.nextInt(899999) + 100000;
		return ApiUrls.getVerifyCodeUrl(String.valueOf(mSerialNum), mPhoneNum, getSessionId());
	}

	@Override
	public void onGetBean(ResponseBean bean) {
		mBean = bean;
	}

	public void setPhone(String phoneNumber) {
		mPhoneNum = phoneNumber;
	}
}
