import java.io.ByteArrayInputStream;
import java.io.InputStream;

public final class MidiWriter {
	
	public byte output[];
        public int volumeOffset = 0;
  	public byte input[];
        public int position;
	
	public MidiWriter(byte data[]) {
		input = data;
	}

	/**
	 * This copies the input byte by byte. For each control-change rangeFix byte (176..191, i.e.
	 * 0xB0..0xBF on any of the 16 channels) followed by controller 7, the value byte is remapped.
	 * It returns false on null input, on allocation failure or on any error while copying. The
	 * last input byte is never copied into output.
	 */
	public final boolean rewriteControllers(int volumeOffset) {
		position = 0;
                int rangeFix = 0;
		if(input==null) {
                    System.out.println("ERROR: the MIDI file cannot be found or is invalid");
                    return false;
		} else
                    try{
                        output = new byte[input.length];
                    }catch(Throwable t){output=null; return false;}
		final int end = input.length-1;
		try {
                    while(position<end) {
                        byte data0 = input[position];
                        output[position++] = data0;
                        // Java bytes are signed, so this converts to 0..255. For example, -80
                        // becomes 176.
                        if(data0 < 0)
                            rangeFix = data0 + 256;
                        else
                            rangeFix = data0;
                        // control change message on any channel
                        if(((rangeFix-176)<16) && ((rangeFix-176)>=0)) {
                            byte data1 = input[position];
                            output[position++] = data1;
                            // The value is rewritten only if a byte remains before the last index.
                            if(position < end) {
                                if(data1==7) {
                                    data1 = input[position];
                                    output[position++] = (byte)remapVolume(data1, volumeOffset);
                                }
                            }
                        }
                    }
                    return true;
                } catch(Throwable t) {
                    System.out.println("ERROR write"); t.printStackTrace();Engine.logError("ERROR write "+t.toString());}	
                return false;
        }

	/**
	 * This shifts by the difference between the argument and the field, clamping at 0 and 127. For
	 * example, with field 0, argument 10 and value 100 the result is 110. With argument -120 the
	 * result is 0, with argument 30 it is 127.
	 */
	private final int remapVolume(int value, int volumeOffset) {
            int result;
            if((result = volumeOffset-this.volumeOffset + value) < 0)
                return 0;
            if(result > 127)
                return 127;
            return result;
	}
	
	/**
	 * Only valid after a successful rewriteControllers call, because output is filled there.
	 */
	public final InputStream openStream() { 
            return new ByteArrayInputStream(output);
	}
}
