/*
 * Address of one translatable property in a flow, rendered by toString as type/name,
 * type/[id]/name or type/[id]/params/group/param and read back by parse. Extractors build keys
 * with the constructors and replacers read the getters.
 */
package kd.ai.gai.core.i18n.path;

import kd.bos.dataentity.utils.StringUtils;

public class NodePath {
	private String type;
	/**
	 * -1 means no id, because toString writes the [id] segment only for values of 0 or more.
	 */
	private int id = -1;
	private String property;
	private String paramGroup;
	private String paramName;

	public NodePath() {
	}

	/**
	 * The id is unboxed, so passing a null Integer throws NullPointerException.
	 */
	public NodePath(String type, Integer id, String property) {
		this.type = type;
		this.id = id;
		this.property = property;
	}

	public NodePath(String type, int id, String property, String paramGroup, String paramName) {
		this.type = type;
		this.id = id;
		this.property = property;
		this.paramGroup = paramGroup;
		this.paramName = paramName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public String getParamGroup() {
		return paramGroup;
	}

	public void setParamGroup(String paramGroup) {
		this.paramGroup = paramGroup;
	}

	public String getParamName() {
		return paramName;
	}

	public void setParamName(String paramName) {
		this.paramName = paramName;
	}

	/**
	 * Fills the fields from a toString-style string; a string without "/" leaves every field as it
	 * was.
	 */
	public void parse(String path) {
		if (!path.contains("/")) {
			return;
		}
		String[] split = path.split("/");
		int index = 0;
		setType(split[index]);
		index++;
		String property = split[index];
		// A bracketed second segment is the id: message/[7]/name sets id 7 and property name,
		// while start/name leaves the id unchanged.
		if (property.startsWith("[") && property.endsWith("]")) {
			setId(Integer.parseInt(property.substring(1, property.length() - 1)));
			index++;
			property = split[index];
		}
		setProperty(property);
		index++;
		// A params path must have two more segments after params; x/[1]/params throws
		// ArrayIndexOutOfBoundsException before any field is set.
		if ("params".equals(this.property) && StringUtils.isNotBlank(split[index]) && StringUtils.isNotBlank(split[index+1])) {
			setParamGroup(split[index]);
			setParamName(split[index + 1]);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(type);
		if (id >= 0) {
			sb.append("/[").append(id).append("]");
		}
		if (StringUtils.isNotBlank(property)) {
			sb.append("/").append(property);
			// Group and name are written only when both are non-blank, so a params path missing
			// either renders as type/[id]/params.
			if ("params".equals(property) && StringUtils.isNotBlank(paramGroup) && StringUtils.isNotBlank(paramName)) {
				sb.append("/").append(paramGroup);
				sb.append("/").append(paramName);
			}
		}
		return sb.toString();
	}
}
