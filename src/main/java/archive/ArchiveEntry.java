package archive;

/**
 * One member of a tar archive, known by its name.
 */
public class ArchiveEntry
{
	private final String name;

	/**
	 * Package-private, so only code in this package creates entries.
	 */
	ArchiveEntry(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
