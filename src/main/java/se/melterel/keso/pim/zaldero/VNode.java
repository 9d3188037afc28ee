package se.melterel.keso.pim.zaldero;

import java.util.ArrayList;
import java.util.Collection;

/**
 * One property line: an optional group, a name, raw parameters ("TYPE=HOME" or a bare "HOME")
 * and a value.
 */
public class VNode {

	private final String name;
	private final String group;
	private VValue value;
	private ArrayList<String> parameters;

	public VNode(String name) {
		this(name, (String) null);
	}

	public VNode(String name, VValue value) {
		this(name, (String) null);
		this.value = value;
	}

	public VNode(String name, String group) {
		this.name = name;
		this.group = group;
	}

	public String getName() {
		return name;
	}

	public String getGroup() {
		return group;
	}

	public VValue getValue() {
		return value;
	}

	public void setValue(VValue value) {
		this.value = value;
	}

	/**
	 * Adds a raw parameter, written as it is after a ';'.
	 */
	public void addParameter(String parameter) {
		if (parameters == null) parameters = new ArrayList<String>(4);
		parameters.add(parameter);
	}

	/**
	 * @return the raw parameters in the order added, or null if there are none
	 */
	public Collection<String> getParameters() {
		return parameters;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (group != null) sb.append(group).append('.');
		sb.append(name);
		if (parameters != null) {
			for (String p : parameters) sb.append(';').append(p);
		}
		return sb.append(':').append(value).toString();
	}
}
