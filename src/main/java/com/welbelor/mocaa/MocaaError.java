package com.welbelor.mocaa;

/**
 * MOCAA 오류 코드
 */
@SuppressWarnings("unused")
public class MocaaError {
	
	// 오류 없음
	public final static int NO_ERROR = 1;
	
	// SDK 에러 코드에 더해질 값
	private final static int SDK_ERROR_OFFSET = 100000;
	
	// 알 수 없는 내부 오류
	public final static int SDK_INTERNAL_ERROR	= -1;
	
	// 설정 오류
	public final static int SDK_CONFIG_FAILED			= SDK_ERROR_OFFSET + 101;

	// 알 수 없는 HTTP 응답 오류
	public final static int SDK_INVALID_HTTPSTATUS		= SDK_ERROR_OFFSET + 102;

	// 알 수 없는 내부 예외
	public final static int SDK_INTERNAL_EXCEPTION		= SDK_ERROR_OFFSET + 103;
	
	// 파싱 오류
	public final static int SDK_PARSE_ERROR				= SDK_ERROR_OFFSET + 104;
	
	// 네트워크 오류
	public final static int SDK_NETWORK_ERROR			= SDK_ERROR_OFFSET + 105;

	// 사용할 수 없는 URL
	public final static int SDK_NOT_AVAILABLE_URL		= SDK_ERROR_OFFSET + 106;

	// SDK가 이미 초기화되었음
	public final static int SDK_ALREADY_INITIALIZED		= SDK_ERROR_OFFSET + 107;

	// 매개변수 오류
	public final static int SDK_PARAMETER_ERROR			= SDK_ERROR_OFFSET + 108;

	// SDK가 초기화되지 않음
	public final static int SDK_NOT_INITIALIZED			= SDK_ERROR_OFFSET + 109;

	// 로그인을 먼저 해야 함
	public final static int SDK_NO_LOGIN				= SDK_ERROR_OFFSET + 110;

	
	// 3rd party 로그인 클라이언트 에러
	// 3rd party 로그인 실패 코드
	// 로그인 실패
	public final static int SDK_3RDPARTY_AUTH_FAILED		= SDK_ERROR_OFFSET + 201;

	// 로그인 취소
	public final static int SDK_3RDPARTY_AUTH_CANCEL		= SDK_ERROR_OFFSET + 202;

	// 로그인에 사용할 유효한 유저 정보 없음
	public final static int SDK_3RDPARTY_AUTH_INVALID_USERINFO = SDK_ERROR_OFFSET + 203;

	// 자동로그인 사용안함
	public final static int SDK_3RDPARTY_AUTH_NO_AUTOLOGIN			= SDK_ERROR_OFFSET + 204;

	// 자동로그인 대상이 아님
	public final static int SDK_3RDPARTY_AUTH_NOT_AVAILABLE			= SDK_ERROR_OFFSET + 205;

	// 로그인 처리 중 발생한 예외
	public final static int SDK_3RDPARTY_AUTH_EXCEPTION				= SDK_ERROR_OFFSET + 206;

	// 자동로그인 에러-로그인 팝업 필요
	public final static int SDK_3RDPARTY_AUTH_NEED_LOGIN_POPUP 		= SDK_ERROR_OFFSET + 207;

	// 이미 로그인 처리 진행 중
	public final static int SDK_3RDPARTY_AUTH_ALREADY_LOGIN 		= SDK_ERROR_OFFSET + 208;
	
	// 빌링 SDK 에러 및 결제 클라이언트 에러
	// 결제 클라이언트 내부 에러
	public final static int SDK_BILLING_STORE_ERROR 				= SDK_ERROR_OFFSET + 301;

	// 결제 유저 취소
	public final static int SDK_BILLING_PURCHASE_USER_CANCEL	= SDK_ERROR_OFFSET + 302;

	// 결제 클라이언트 초기화 에러
	public final static int SDK_BILLING_INITIALIZE_ERROR		= SDK_ERROR_OFFSET + 303;

	// 결제 처리 중 예외 발생
	public final static int SDK_BILLING_EXCEPTION 				= SDK_ERROR_OFFSET + 304;
	
	// 컨텐츠 SDK 에러 및 인앱 브라우저 에러
	// 쿠폰 유저 취소
	public final static int SDK_COUPON_USER_CANCEL 				= SDK_ERROR_OFFSET + 401;

	// 쿠폰 처리 중 예외 발생
	public final static int SDK_CONTENTS_EXCEPTION 				= SDK_ERROR_OFFSET + 402;
	
	// 푸시 SDK 에러
	// 푸시 등록 오류
	public final static int SDK_PUSH_REGISTRATION_FAILED			= SDK_ERROR_OFFSET + 501;

	// 푸시 업데이트 오류
	public final static int SDK_PUSH_UPDATE_FAILED 				= SDK_ERROR_OFFSET + 502;

	// 푸시 정보 없음
	public final static int SDK_PUSH_NO_PUSHINFO				= SDK_ERROR_OFFSET + 503;

	// 푸시 취소 오류
	public final static int SDK_PUSH_CANCEL_FAILED 				= SDK_ERROR_OFFSET + 504;

	// 푸시가 존재하지 않음
	public final static int SDK_PUSH_NOT_EXIST 					= SDK_ERROR_OFFSET + 505;

	// 푸시 등록 절차와 중복 발생
	public final static int SDK_PUSH_PENDING 					= SDK_ERROR_OFFSET + 506;
	
	// PGS SDK 에러
	// PGS 연결 취소
	public final static int SDK_GOOGLE_PGS_CONNECTION_CANCEL		= SDK_ERROR_OFFSET + 601;

	// PGS 연결 실패
	public final static int SDK_GOOGLE_PGS_CONNECTION_FAIL			= SDK_ERROR_OFFSET + 602;
	
	// 점검 SDK 에러
	// 점검 관련 입출력 오류
	public final static int SDK_MAINTENANCE_IO_ERROR				= SDK_ERROR_OFFSET + 801;

	// MOCAA 점검
	public final static int SDK_MOCAA_MAINTENANCE					= SDK_ERROR_OFFSET + 802;

	// 시스템 서비스 점검
	public final static int SDK_SERVICE_MAINTENANCE					= SDK_ERROR_OFFSET + 803;

	// 스토어 결제 관련 에러
	
	public final static int SDK_BILLING_ONESTORE_ERROR_DISCONNECTED				= SDK_ERROR_OFFSET + 701;
	/**
	 * Store-payment codes use the 700 block, so this block is 100701 to 100706. Numerically it
	 * sits between the PGS block (100601 to 100602) and the maintenance block (100801 to 100803),
	 * even though it is declared after them.
	 */
	public final static int SDK_BILLING_ONESTORE_ERROR_NEED_UPDATE					= SDK_ERROR_OFFSET + 702;
	public final static int SDK_BILLING_ONESTORE_ERROR_REMOTE_EXCEPTION				= SDK_ERROR_OFFSET + 703;
	public final static int SDK_BILLING_ONESTORE_ERROR_SECURITY_EXCEPTION				= SDK_ERROR_OFFSET + 704;
	public final static int SDK_BILLING_ONESTORE_ERROR_PRODUCT_DETAIL_EXCEPTION				= SDK_ERROR_OFFSET + 705;
	public final static int SDK_BILLING_ONESTORE_ERROR_PRODUCT_NOT_IN_MAPI				= SDK_ERROR_OFFSET + 706;



	
	// 서비스 코드
	public final static int INVALID_SERVICE			= 90001;

	// 게임사 코드
	public final static int INVALID_PARTNER			= 90002;

	// 공지 ID
	public final static int INVALID_NOTICE			= 90503;

	// 프로모션 ID
	public final static int INVALID_PROMOTION		= 90301;

	// 쿠폰 시리얼번호
	public final static int INVALID_COUPON			= 90303;

	// 구매정보 ID
	public final static int INVALID_CASH_PRODUCT	= 90212;

	// 배너 ID
	public final static int INVALID_BANNER			= 90509;
	
	/**
	 * Codes from here down carry no SDK_ERROR_OFFSET. They all stay below 100000, and every SDK
	 * code starts at 100101, so the two ranges can never collide.
	 */
	public final static int INVALID_NOTICE_TYPE	= 90514;
	
	public final static int INVALID_REWARDPRODUCT	= 90317;


	
	// 시스템 오류
	public final static int GAMEACCOUNT_REGISTRATION_FAILED			= 90101;
	/**
	 * Game-account codes run from 90101 to 90111, with 90001 and 90002 as the INVALID_* codes
	 * above.
	 */
	public final static int GAMEACCOUNT_STATUS_LOG_REGISTRATION_FAILED = 90102;
	public final static int GAMEACCOUNT_STATUS_CHANGE_FAILED 		= 90103;
	public final static int THERE_IS_NO_DATA_OF_GAMEACCOUNT			= 90104;
	public final static int GAMEACCOUNT_PARTNER_CHANGE_FAILED 		= 90105;
	public final static int BLOCK_LOG_REGISTRATION_FAILED 			= 90106;
	public final static int BLOCK_FAILED 							= 90107;
	public final static int BLOCK_CANCEL_LOG_REGISTRATION_FAILED	= 90108;
	public final static int BLOCK_CANCEL_FAILED 					= 90109;
	public final static int PINID_GENERATION_FAILED					= 90110;
	public final static int PARTNERUSERID_ALREADY_EXISTS			= 90111;
	
	/**
	 * Multi-login codes use 90130 to 90132, leaving 90112 to 90129 unused in the 901xx block.
	 */
	public final static int MULTI_LOGIN_AVAILABLE_LOAD				= 90130;
	public final static int MULTI_LOGIN_AVAILABLE_MERGE				= 90131;
	public final static int MULTI_LOGIN_ANOTHER_PARTNER_ALREADY_EXISTS = 90132;
	
	/**
	 * Purchase and cash-product codes run from 90201 to 90211, and 90212 is INVALID_CASH_PRODUCT
	 * above. The next free code in this block is 90213.
	 */
	public final static int PURCHASE_TRANSACTIONID_REGISTRATION_FAILED	= 90201;
	public final static int PURCHASE_PROCESS_LOG_REGISTRATION_FAILED	= 90202;
	public final static int RECEIPT_VERIFICATION_RESULT_FAILED			= 90203;
	public final static int PURCHASE_TRANSACTIONID_IS_FAILED			= 90204;
	public final static int PURCHASE_TRANSACTIONID_LIMIT_EXCEEDED		= 90205;
	
	public final static int CASH_PRODUCT_ALREADY_EXISTS				= 90206;
	public final static int CASH_PRODUCT_REGISTRATION_FAILED		= 90207;
	public final static int CASH_PRODUCT_LOG_REGISTRATION_FAILED	= 90208;
	public final static int CASH_PRODUCT_DELETE_FAILED				= 90209;
	public final static int CASH_PRODUCT_STATUS_CHANGE_FAILED		= 90210;
	public final static int CASH_PRODUCT_DATA_CHANGE_FAILED			= 90211;

	/**
	 * 90317 is missing here because it is INVALID_REWARDPRODUCT above. Do not reuse it for a
	 * reward-product failure.
	 */
	public final static int REWARDPRODUCT_ALREADY_EXISTS			= 90314;
	public final static int REWARDPRODUCT_REGISTRATION_FAILED		= 90315;
	public final static int REWARDPRODUCT_LOG_REGISTRATION_FAILED	= 90316;
	public final static int REWARDPRODUCT_CHANGE_FAILED    			= 90318;
	public final static int REWARDPRODUCT_DELETE_FAILED   			= 90319;
	
	
	/**
	 * Push codes run from 90401 to 90407 with no gaps. These server codes are separate from the
	 * SDK push codes 100501 to 100506.
	 */
	public final static int PUSH_REGISTRATION_FAILED				= 90401;
	public final static int PUSH_LOG_REGISTRATION_FAILED			= 90402;
	public final static int PUSH_NOTIFICATION_REGISTRATION_FAILED	= 90403;
	public final static int PUSH_NOTIFICATION_LOG_REGISTRATION_FAILED = 90404;
	public final static int PUSH_DELETE_FAILED						= 90405;
	public final static int PUSH_CANCEL_FAILED						= 90406;
	public final static int PUSH_CHANGE_FAILED						= 90407;
	
	/**
	 * Promotion and coupon codes are declared out of numeric order. Together with the
	 * reward-product codes and the INVALID_* IDs above, every value from 90301 to 90332 is taken,
	 * so a new code in this block must start at 90333.
	 */
	public final static int INVALID_PROMOTION_STANDBY_STATUS 		= 90320;
	public final static int INVALID_PROMOTION_STANDBY_OR_STOP_STATUS = 90308;
	public final static int INVALID_PROMOTION_IN_PROGRESS_STATUS 	= 90312;
	public final static int INVALID_PROMOTION_START_AND_END_DATE 	= 90310;
	public final static int PROMOTION_LOG_REGISTRATION_FAILED 		= 90307;
	public final static int PROMOTION_REGISTRATION_FAILED 			= 90306;
	public final static int PROMOTION_ALREADY_EXISTS 				= 90305;
	public final static int PROMOTION_CHANGE_FAILED 				= 90311;
	public final static int PROMOTION_DELETE_FAILED 				= 90313;

	public final static int USE_COUPON_COUNT_CHANGE_FAILED 			= 90332;
		
	public final static int INVALID_CHANGE_PROMOTION_STATUS			= 90309;
	public final static int USED_THIS_COUPON_ALREADY				= 90302;
	public final static int COUPON_USE_LOG_REGISTRATION_FAILED		= 90304;
	
	public final static int COUPON_CONFIGURATION_LOG_REGISTRATION_FAILED = 90324;
	public final static int COUPON_CONFIGURATION_CHANGE_FAILED 			 = 90325;
	public final static int COUPON_GROUP_REGISTRATION_FAILED   			 = 90326;
	public final static int COUPON_GROUP_PRODUCT_REGISTRATION_FAILED	 = 90328;

	public final static int PROMOTION_COUPON_ALREADY_EXIST 			= 90329;
	
	public final static int COUPON_GROUP_LOG_REGISTRATION_FAILED 	= 90327;
	public final static int COUPON_GROUP_CHANGE_FAILED 				= 90330;
	public final static int USER_LIMIT_COUNT_EXCEEDED 				= 90331;

	public final static int INVALID_COUPON_ISSUE_COUNT				= 90321;
	public final static int INVALID_COUPON_CONFIGURATION			= 90322;
	public final static int NOT_ENOUGH_SERIAL_COUNT					= 90323;
	
	
	
	/**
	 * Notice, banner and app codes fill 90501 to 90528 with no gaps, including INVALID_NOTICE,
	 * INVALID_BANNER and INVALID_NOTICE_TYPE above. Check this whole range before adding a value.
	 */
	public final static int NOTICE_REGISTRATION_FAILED 				= 90501;
	public final static int NOTICE_LOG_REGISTRATION_FAILED 			= 90502;
	public final static int NOTICE_CHANGE_FAILED 					= 90504;
	public final static int NOTICE_DELETE_FAILED 					= 90506;
	
	/// 공지 타입 변경 실패
	public final static int NOTICE_TYPE_CHANGE_FAILED 				= 90515;
	
	public final static int IN_PROGRESS_BANNER_NOT_EXISTS 			= 90505;
	public final static int BANNER_REGISTRATION_FAILED 				= 90507;
	public final static int BANNER_LOG_REGISTRATION_FAILED 			= 90508;
	public final static int BANNER_DELETE_FAILED					= 90510;
	public final static int BANNER_CHANGE_FAILED 					= 90511;
	public final static int NOTICE_TYPE_REGISTRATION_FAILED 		= 90512;
	public final static int NOTICE_TYPE_LOG_REGISTRATION_FAILED 	= 90513;
	
	public final static int APP_BASIC_INFORMATION_ALREADY_EXISTS	= 90516;
	public final static int APP_BASIC_INFORMATION_REGISTRATION_FAILED = 90517;
	public final static int APP_BASIC_INFORMATION_CHANGE_FAILED  = 90518;
	public final static int APP_CONFIG_INFORMATION_ALREADY_EXISTS = 90519;
	public final static int APP_CONFIG_LOG_REGISTRATION_FAILED  = 90520;
	public final static int APP_CONFIG_REGISTRATION_FAILED  = 90521;
	public final static int APP_CONFIG_CHANGE_FAILED   = 90522;
	public final static int INVALID_APP_CONFIG_INFORMATION  = 90523;
	public final static int APP_BASIC_INFORMATION_LOG_REGISTRATION_FAILED = 90524;
	
	/**
	 * The APP_STATUS group is not in numeric order: the log-registration code 90525 comes before
	 * 90526 to 90528 by value.
	 */
	public final static int APP_STATUS_REGISTRATION_FAILED = 90526;
	public final static int APP_STATUS_CHANGE_FAILED	= 90527;
	public final static int APP_STATUS_INFORMATION_ALREADY_EXISTS = 90528;
	public final static int APP_STATUS_LOG_REGISTRATION_FAILED  = 90525;

	/**
	 * 오류 코드에 해당하는 지역화된 오류 메시지 (구현되지 않음, 항상 예외 발생)
	 * @param errorCode 오류 코드
	 * @throws RuntimeException 항상
	 */
	public static String getLocalizedErrorMessage(int errorCode) {
		throw new RuntimeException("not implement");
	}
}
