/*
 * Wraps a purchase Result in a checked exception whose message is the Result's formatted message.
 * The int constructors build that Result first.
 */
package com.talrarel.time.studio.STFramework.Purchase;

public class PurchaseException extends Exception {
	private static final long serialVersionUID = -6577638587546473060L;

	private Result mResult;

	public PurchaseException(Result result) {
		this(result, null);
	}

	public PurchaseException(Result result, Exception cause) {
		super(result.GetMessage(), cause);
		this.mResult = result;
	}

	public PurchaseException(int response, String message) {
		this(response, message, null);
	}

	/**
	 * Both int constructors build a Result, so the exception message gets the response description
	 * added.
	 */
	public PurchaseException(int response, String message, Exception cause) {
		this(new Result(response, message), cause);
	}

	public Result GetResult() {
		return this.mResult;
	}
}
