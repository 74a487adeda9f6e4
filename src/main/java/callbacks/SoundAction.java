package callbacks;

/**
 * An action that runs once its sound has loaded; it is given the SoundPool sound id.
 */
public interface SoundAction {
    Object execute(Object soundId);
}
