/*
 * Creates business-flow nodes, with a fresh instance on every call, so callers can configure and
 * link nodes through setNext without sharing state between chains. Each method only calls the
 * no-argument constructor of its node type and sets no notify URL or other option.
 */
package com.lorritor.component;

/**
 * 业务流程工厂
 */
public class AuthComponentFactory {
	public static LivingComponent getLivingComponent() {
		return new LivingComponent();
	}

	public static LivingLipMovementComponent getLivingLipMovementComponent() {
		return new LivingLipMovementComponent();
	}

	public static OCRComponent getOcrComponent() {
		return new OCRComponent();
	}

	public static VerifyCompareComponent getVerifyCompareComponent() {
		return new VerifyCompareComponent();
	}


	public static VerifyComponent getVerifyComponent() {
		return new VerifyComponent();
	}

	public static CompareComponent getCompareComponent() {
		return new CompareComponent();
	}

	public static CompareFaceComponent getCompareFaceComponent() {
		return new CompareFaceComponent();
	}

	public static OCRDriveComponent getOCRDriveComponent() {
		return new OCRDriveComponent();
	}

	public static OCRBankComponent getOCRBankComponent() {
		return new OCRBankComponent();
	}

	public static OCRVehicleComponent getOCRVehicleComponent() {
		return new OCRVehicleComponent();
	}

}
