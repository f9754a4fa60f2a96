package TztNetWork;

/** One pair of a request or answer: the name as sent, the value as raw bytes. */
public class NameValue {
	public String Name;
	public byte[] Value;

	public NameValue(String name, byte[] value) {
		Name = name;
		Value = value;
	}
}
