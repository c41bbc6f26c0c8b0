package com.valrorio.aos.amon;

/**
 * One column of a message: the wire gives its id and size, the mapper its title and data type.
 */
public class AmonColumn {

	private final int id;
	private final String title;
	private final int type;
	private final int size;
	private final int position;

	public AmonColumn(AmonMapper mapper, int columnId, int columnLength, int position, String source) {
		this.id = columnId;
		this.title = mapper.getColumnTitle(columnId);
		this.type = mapper.getColumnType(columnId, columnLength, source);
		this.size = columnLength;
		this.position = position;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * The data type code AmonTable decodes the cells by, AmonMapper.DATA_TYPES indexed.
	 */
	public int getType() {
		return type;
	}

	public int getSize() {
		return size;
	}

	public int getPosition() {
		return position;
	}
}
