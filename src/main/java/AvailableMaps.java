import javax.swing.ListModel;

/**
 * List with the available maps
 */
public interface AvailableMaps extends ListModel {

}
