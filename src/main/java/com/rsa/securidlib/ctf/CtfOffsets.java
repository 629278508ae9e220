package com.rsa.securidlib.ctf;

/**
 * Important offsets info in the v3 ctf
 */
final class CtfOffsets implements CtfLayout {

    /**
     *
     * @return total length of sections 0 to 5, unit:byte
     */
    public static int getFixedLength(){
        // Sum of sectionLengths[0] through [5], which is the byte offset where section 6 begins.
        int totalLen =0;
        for(int i=0; i<=5; i++){
            totalLen += CtfLayout.sectionLengths[i];
        }
        return totalLen;
    }

    /**
     *
     * @param sectionPos section index
     * @return total length of sections 6 up to sectionPos; -1 if sectionPos > 19
     */
    public static int getSectionLength(int sectionPos){
        // Sums sections 6 up to but not including sectionPos, giving an offset relative to the
        // start of section 6. Any sectionPos of 6 or less gives 0.
        if(sectionPos>19){
            return -1;
        }
        int totalLen =0;
        for(int i=6; i<sectionPos; i++){
            totalLen += CtfLayout.sectionLengths[i];
        }
        return totalLen;
    }

    /**
     *
     * @param bytes decoded token data
     * @param sectionPos section index
     * @return decimal value of the first byte of the section, as a string
     */
    public static  String readByteString(byte[] bytes, int sectionPos){
        int offset;
        if(sectionPos >= 6){
            offset = getOffset(sectionPos);
        }else if(sectionPos > 19){
            offset = -1; // Invalid param.
        }
         else{
            if(sectionPos == 19||sectionPos==6){
                offset= CtfOffsets.getFixedLength()+176;
            }else{
                offset =0;
                for(int i=0; i<sectionPos; i++){
                    offset += CtfLayout.sectionLengths[i];
                }
            }
        }

        // Only one byte is read, and it is appended as a signed decimal, so 1 gives "1" and 0xFF
        // gives "-1".
        byte[] tmp = new byte[1];
        System.arraycopy(bytes, offset, tmp, 0, tmp.length);
        StringBuilder value= new StringBuilder();
        for (int i=0; i<tmp.length;i++){
            value.append(tmp[i]);
        }
        return value.toString();
    }

    /**
     *
     * @param sectionPos section index
     * @return section offset unit:byte
     */
    public static int getOffset(int sectionPos){
        int offset= 0;
        // Section 19 sits 176 bytes past the end of section 5 and is not computed by summing the
        // lengths of sections 6 to 18.
        if(sectionPos == 19){
            offset= CtfOffsets.getFixedLength()+176;
        }else{
            for(int i=0; i<sectionPos; i++){
                offset += CtfLayout.sectionLengths[i];
            }
        }
        return offset;
    }
}
