import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;

	/**
	 * Class for keeping a model of a file system in memory.
	 * use readFile and dump to read and to write.
	 *
	 */
public class RAM implements IMGFile{
	/**
	 * Backing store; grows by doubling in write, so its length can exceed the data actually
	 * written.
	 */
	private byte[] memory;
	/**
	 * Largest address written so far; dump and PrettyPrint stop here, so unwritten tail bytes are
	 * never output.
	 */
	private int highest_access;
	private static byte defaultValue = -1;
	/**
	 * Applied only in read, so memory holds the raw bytes and dump writes them without the XOR.
	 */
	private byte xor = 0;
	private static final int blockSize = 512;
	/**
	 * Constructor which reserves a memory space
	 * @param size size in bytes of memory space to reserve.
	 */
	public RAM(int size){
		memory = new byte[size];
		// fill the memory with the default value
		for (int i = 0; i < memory.length; i++) memory[i] = defaultValue;
	}
	public void setXOR(byte xor){
		this.xor = xor;
	}
	
	public byte[] readMultiple(int address, int howManyBytes){
		byte[] bs = new byte[howManyBytes];
		for (int index = 0; index < bs.length; index++){
			bs[index] = read(address++);
		}
		return bs;
	}
	public byte read(int address){
			// Address is not bounds-checked; reading past the array end throws
			// ArrayIndexOutOfBoundsException.
			return (byte) (memory[address] ^ xor);
	}
	public void write(int address, int b) {
		// Loops until the address fits, e.g. length 512 and address 2000 doubles to 1024 then
		// 2048. A zero-length RAM never grows, since doubling zero stays zero.
		while (address >= memory.length){
			// double the size of the ram
			byte[] bs = new byte[memory.length*2];
				for (int i = 0; i < memory.length ; i++){
					bs[i] = memory[i];
					bs[i+memory.length] = defaultValue;
				}
			memory = bs;
		}
		if (address > highest_access) highest_access= address;
			memory[address] = (byte) b;
	}


	public void close() {
	}
	
	public void dump(BufferedOutputStream binOutputStream) throws IOException{
		// Rounds the dump up to a whole 512-byte block, e.g. highest_access 999 gives 1000 bytes,
		// needs 24, output 1024; bytes past the end of memory are written as the default value.
		int needs = blockSize -  (highest_access+1)%blockSize;
		// Without this a length already on a block boundary would add a full extra 512 bytes.
		needs %= blockSize;
		// when reading, indices run 0-4 (total 5), thus we need to dump 0,1,2,3,4 this is done
		// with the loop on the next line.
		highest_access += needs;
		for (int i = 0; i <= highest_access; i++){
			binOutputStream.write(i < memory.length ? memory[i] : defaultValue);
		}
		binOutputStream.flush();
	}
	/**
	 * Bytes go to consecutive addresses from zero, so the stream image is reproduced byte for
	 * byte.
	 */
	public void readFile(BufferedInputStream theBinInput) throws IOException{
		int index = 0, read;
		do {
			read = theBinInput.read();
			if (read != -1){
				write(index,read);
			}
			index++;
		} while (read != -1);
	}
	public String PrettyPrint(){
		StringBuffer result = new StringBuffer();
		for(int i = 0; i <=highest_access; i+=16){
			result.append(zeroPad(Integer.toHexString(i), 8));
			// write hex representation for 16 bytes
			for(int s = 0; s < 16; s++){
				// Guards the last row, whose 16 bytes may run past the end of the array.
				if (i+s < memory.length){
					result.append(" ");
					result.append(zeroPad(Integer.toHexString(memory[i+s] & 0xff), 2));
				}
			}
			result.append("    ");
			// write ascii representation for 16 bytes
			for (int j = 0; j < 16; j++){
				if (i+j < memory.length){
					// Bytes outside 32..122 print as a dot; values from 123 up, and all negative
					// bytes, are not shown as characters.
					if ((memory[i+j] >= 32) && (memory[i+j] <= 122)) {
						result.append((char)memory[i+j]);
					}
					else result.append('.');
				}
			}
			result.append("\n");
		}
		return result.toString();
	}
    /**
     * Method pads the hexstring got into 0's depending on size
     */
	public static String zeroPad(String input, int size){
		String result = input;
		while (result.length() < size) result = "0"+result;
		return result;
	}
	

}
