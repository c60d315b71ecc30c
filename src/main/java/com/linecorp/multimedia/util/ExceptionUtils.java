package com.linecorp.multimedia.util;

/**
 * {@link Exception} 관련 유틸리티 함수.
 *
 */
public class ExceptionUtils {

	/**
	 * {@link Throwable} 또는 그 원인 중 하나가 {@code classes} 중 하나의 인스턴스인지 여부를 반환한다.
	 *
	 * @param throwable 테스트할 {@link Throwable}.
	 * @param classes 테스트할 {@link Throwable}의 원인인지 여부를 판단할 클래스 목록.
	 * @return {@code classes} 중 하나가 원인이면 {@code true} 리턴. 그 외의 경우 {@code false} 반환.
	 */
	public static boolean isCauseOfAny(Throwable throwable, Class[] classes) {
		// A null throwable, or null or empty classes, gives false without looking at any cause.
		if (throwable != null && classes != null && classes.length > 0) {
			// Walks the cause chain outward and returns true at the first level matching any
			// class. Returns false once getCause() yields null.
			while (true) {
				for (int i=0; i<classes.length; i++) {

					if (classes[i].isInstance(throwable)) {
						return true;
					}
				}

				throwable = throwable.getCause();
				if (throwable == null) {
					break;
				}
			}
		}

		return false;
	}
}
