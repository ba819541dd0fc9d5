/*
 * Maps integer codes -1 through 2 onto the four constants and back: parse turns a code into a
 * constant and throws for any other integer, and toValue returns the code a constant was built
 * with.
 */
package com.welbelor.mocaa.client;

public enum GetPlayGameServiceType {

    Null(-1),
    NotUsing(0),
    Using(1),
    UserCanceled(2),
    ;

    private final int mValue;

    GetPlayGameServiceType(int value)
    {
        mValue = value;
    }

    public static GetPlayGameServiceType parse(int value) {
        switch(value)
        {
            case -1:
                return Null;
            case 0:
                return NotUsing;
            case 1:
                return Using;
            case 2:
                return UserCanceled;
            default:
                throw new RuntimeException("value is invalid");
        }
    }

    public int toValue()
    {
        return mValue;
    }
}
