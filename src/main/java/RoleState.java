/**
 * A role's saved state: stats, position and skills.
 */
public final class RoleState {
	public byte roleId;
	public int[] stats;
	public short posX;
	public short posY;
	public byte direction;
	public byte[] skills;
}
