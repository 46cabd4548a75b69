// Stand-in for the IDE runtime's StandardBA.
package anywheresoftware.b4a;

public class StandardBA extends BA {
    public StandardBA(String packageName, String className, Object target) {
        super(packageName, target);
    }
}
