/*
 * Wraps an outgoing payload with a target address and the requesting fragment's tag, numbering
 * each instance from a static counter that starts at 1.
 */
package com.eldefen.control.data;

public class CommunicationSend {
    private byte[] mData;
    private String mADD;
    private String mRequestFragmentTAG;
    private long mID;
    private static long count;


    public CommunicationSend(byte[] mData, String mADD, String mRequestFragmentTAG)
    {
        this.mData = mData;
        this.mADD = mADD;
        this.mRequestFragmentTAG = mRequestFragmentTAG;
        this.mID = ++count;
    }

    public CommunicationSend(String data, String mADD, String mRequestFragmentTAG)
    {
        // The string is turned into bytes with the platform default charset.
        this.mData = data.getBytes();
        this.mADD = mADD;
        this.mRequestFragmentTAG = mRequestFragmentTAG;
        this.mID = ++count;
    }

    public String getRequestFragmentTAG()
    {
        return mRequestFragmentTAG;
    }

    public String getADD()
    {
        return mADD;
    }

    public byte[] getData()
    {
        return mData;
    }

    @Override
    public boolean equals(Object other) {
        if ((other == null)||(!(other instanceof CommunicationSend))){
            return false;
        }
        else if (!this.mADD.equals(((CommunicationSend) other).getADD())){
            return false;
        }
        else{
            // Only the first three characters decide the match, so both payloads must decode to at
            // least three characters or substring throws.
            String otherData = new String(((CommunicationSend) other).getData()).substring(0,3);
            String myData = new String(mData).substring(0,3);

            // Another message starting with GHL matches a payload here starting with H. For
            // example, this "HL1" equals other "GHL", but not the reverse.
            if ((otherData.equals("GHL"))&&(myData.startsWith("H"))){
                return true;
            }
            else if ((otherData.equals("GDN"))&&(myData.contains("GDN"))){
                return true;
            }
            return (myData.equals(otherData));
        }
    }
}
