package matrix.db;

/**
 * Stand-in for the database kernel's object creation parameters, which cannot be had here.
 */
public class CreateParameters {
	private String policy;

	public void setPolicy(String policy) {
		this.policy = policy;
	}

	String getPolicy() {
		return policy;
	}
}
