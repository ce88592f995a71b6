package matrix.db;

import matrix.util.MatrixException;

/**
 * Stand-in for the database kernel's business object, which cannot be had here: an object of the
 * model of {@link Kernel}.
 */
public class BusinessObject {
	protected String id;
	private String type;
	private String name;
	private String revision;
	private String vault;

	public BusinessObject(String id) {
		this.id = id;
	}

	public BusinessObject(String type, String name, String revision, String vault) {
		this.type = type;
		this.name = name;
		this.revision = revision;
		this.vault = vault;
	}

	public void create(Context context, CreateParameters parameters) throws MatrixException {
		Kernel.BusinessObjectData b = new Kernel.BusinessObjectData();
		b.id = Kernel.newId();
		b.type = type;
		b.name = name;
		b.revision = revision;
		b.vault = vault;
		b.policy = parameters.getPolicy();
		Kernel.create(context, b);
		id = b.id;
	}

	public void setAttributes(Context context, AttributeList attributes) throws MatrixException {
		Kernel.setAttributes(context, id, attributes.toMap());
	}

	public boolean exists(Context context) throws MatrixException {
		return Kernel.exists(context, id);
	}

	public String getObjectId() {
		return id;
	}

	public String getObjectId(Context context) throws MatrixException {
		return id;
	}

	public Policy getPolicy(Context context) throws MatrixException {
		return new Policy(Kernel.read(context).object(id).policy);
	}
}
