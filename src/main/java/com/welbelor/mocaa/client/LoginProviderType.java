/*
 * Names each login provider by a key name and a code name, and parse maps either form back to a
 * constant. Matching is by exact, case-sensitive string comparison, and an unknown input ends at
 * NULL instead of throwing.
 */
package com.welbelor.mocaa.client;

import android.text.TextUtils;

import com.welbelor.mocaa.MocaaLog;

public enum LoginProviderType
{
	NULL("", ""),
	WELBELOR("WELBELOR", "PTN001"),
	NAVER("NAVER", "PTN003"),
	GOOGLE("GOOGLE", "PTN004"),
	FACEBOOK("FACEBOOK", "PTN002"),
	KAKAO("KAKAO", "PTN006"),
	TWITTER("TWITTER", "PTN005"),
	WELBELOR_CBT("WELBELOR_CBT", "PTN000"),
	WELBELOR_GLOBAL("WELBELOR_GLOBAL", "PTN008"),
	GUEST("GUEST", "PTN007"),
	GOOGLE_PLAY_GAME_SERVICES("GOOGLE_PLAY_GAME_SERVICES", "PTN010"),
	LINE("LINE","PTN011"),
	WELBELOR_JP("WELBELOR_JP", "PTN012")
	;

	/**
	 * The key name is the provider's word form and the code name its PTN-prefixed code; parse
	 * accepts either one.
	 */
	private String mLoginTypeKeyName;
	private String mLoginTypeCodeName;

	private LoginProviderType(String keyName, String codeName)
	{
		mLoginTypeKeyName = keyName;
		mLoginTypeCodeName = codeName;
	}

    /**
     * Tests each provider's key and code name in turn and returns at the first match, so "GOOGLE"
     * and "PTN004" both give GOOGLE while "google" falls through every test. WELBELOR_CBT is
     * checked last, after the other eleven pairs have failed.
     */
    public static LoginProviderType parse(final String s)
    {
		if (!"WELBELOR".equals(s) && !"PTN001".equals(s))
		{
			if (!"NAVER".equals(s) && !"PTN003".equals(s))
			{
				if (!"GOOGLE".equals(s) && !"PTN004".equals(s))
				{
					if (!"FACEBOOK".equals(s) && !"PTN002".equals(s))
					{
						if (!"KAKAO".equals(s) && !"PTN006".equals(s))
						{
							if (!"TWITTER".equals(s) && !"PTN005".equals(s))
							{
								if (!"WELBELOR_GLOBAL".equals(s) && !"PTN008".equals(s))
								{
									if (!"GUEST".equals(s) && !"PTN007".equals(s))
									{
										if (!"GOOGLE_PLAY_GAME_SERVICES".equals(s) && !"PTN010".equals(s))
										{
											if (!"LINE".equals(s) && !"PTN011".equals(s)) {
												if(!"WELBELOR_JP".equals(s) && !"PTN012".equals(s))
												{
													if ("WELBELOR_CBT".equals(s) || "PTN000".equals(s))
													{
														return LoginProviderType.WELBELOR_CBT;
													}
													// Null, an empty string and the literal "NULL"
													// return NULL without logging; any other unmatched
													// string, such as "google", is logged as an auth
													// error before NULL is returned.
													if (!TextUtils.isEmpty(s) && !s.equals("NULL"))
													{
														MocaaLog.logError(MocaaLog.LogModule.MocaaAuth.toString(),
																"LoginProviderType.parse can't convert string : " + s);
													}
													return LoginProviderType.NULL;
												}
												else
												{
													return LoginProviderType.WELBELOR_JP;
												}
											}
											else
											{
												return LoginProviderType.LINE;
											}
										}
										else
										{
											return LoginProviderType.GOOGLE_PLAY_GAME_SERVICES;
										}
									}
									else
									{
										return LoginProviderType.GUEST;
									}
								}
								else
								{
									return LoginProviderType.WELBELOR_GLOBAL;
								}
							}
							else
							{
								return LoginProviderType.TWITTER;
							}
						}
						else
						{
							return LoginProviderType.KAKAO;
						}
					}
					else
					{
						return LoginProviderType.FACEBOOK;
					}
				}
				else
				{
					return LoginProviderType.GOOGLE;
				}
			}
			else
			{
				return LoginProviderType.NAVER;
			}
		}
		else
		{
			return LoginProviderType.WELBELOR;
		}
    }

	/**
	 * Returns the code name, e.g. "PTN002" for FACEBOOK; passing it back to parse yields the same
	 * constant for each member, since every code name is tested there.
	 */
	public String getLoginTypeCodeName() {
		return mLoginTypeCodeName;
	}

	public String getLoginTypeKeyName() {
		return mLoginTypeKeyName;
	}
}
