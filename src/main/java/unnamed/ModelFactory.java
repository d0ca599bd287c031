/*
 * Creates a state holder chosen by the stored type code and ignores the requested class.
 */
package unnamed;

public final class ModelFactory implements StateHolderFactory {
    public final int type;

    public ModelFactory(int type) {
        this.type = type;
    }

    @Override
    public final StateHolder create(Class modelClass) {
        // Type 0 gives an active ActiveState; any other value gives a DefaultState.
        switch (this.type) {
            case 0:
                return new ActiveState(true);
            default:
                return new DefaultState();
        }
    }
}
