package matrix.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Standard arguement parser
 *
 */
public class StdArgs
{
    boolean _errorOccured = false;
    private HashMap<String, ArgPrototype<?>> _args = new HashMap<String, ArgPrototype<?>>();
    private ArrayList<String> _errors = new ArrayList<String>();
    private String _progName;
    private boolean _exitWhenDone = false;
    private boolean _expectExtraArgs = false;
    private ArrayList<String> _extraArgs = new ArrayList<String>();
    private boolean _showHelp = true;
    private String[] _processedArgs;

    /**
     * Constructs a standard arguement parser
     * @param progName Name of the program (used when auto displaying help)
     * @param exitWhenDone True if the process should exit after each validation fails
     * @param expectExtraArgs True if it is expected to have extra args, otherwise not
     */
    public StdArgs(String progName, boolean exitWhenDone, boolean expectExtraArgs)
    {
        this._progName       = progName;
        this._exitWhenDone   = exitWhenDone;
        this._expectExtraArgs = expectExtraArgs;
    }

    /**
     * Constructs a standard arguement parser
     * @param progName Name of the program (used when auto displaying help)
     * @param exitWhenDone True if the process should exit after each validation fails
     * @param expectExtraArgs True if it is expected to have extra args, otherwise not
     * @param showHelp True if a -?  or -help should auto display help
     */
    public StdArgs(String progName, boolean exitWhenDone, boolean expectExtraArgs, boolean showHelp)
    {
        this(progName,exitWhenDone,expectExtraArgs);
        this._showHelp = showHelp;
    }

    /**
     * Extending an existing StdArgs object to add additional arguements/values
     * @param progName
     * @param args
     */
    public StdArgs(String progName, StdArgs args)
    {
        this._progName = progName;
        // The prototype objects are shared with args rather than copied, so processing either
        // parser overwrites values the other reads. Exit, extra-arg and help settings are not
        // taken from args; this parser keeps its field defaults.
        this._args.putAll(args._args);
    }

    /**
     * Uses the class name for the program name
     * @param clazz
     */
    public StdArgs(Class<?> clazz)
    {
        this(clazz.getName(),false,false);
    }

    /**
     * Sets the program name shown in the usage
     * @param progName
     */
    public void setProgramName(String progName)
    {
        this._progName = progName;
    }

    /**
     *
     * @param name
     * @param defaultValue
     * @return the boolean value of the argument or the passed default
     */
    public  boolean getValue(String name, boolean defaultValue)
    {
        // The default is boxed so the generic overload is called. A name registered with a value
        // type other than Boolean fails here with a ClassCastException.
        return getValue(name,new Boolean(defaultValue)).booleanValue();
    }

    /**
     *
     * @return value of named arguement
     */
    public Object getValue(String name)
    {
        return getValue(name,null);
    }
    /**
     *
     * @return the string values for the specified key
     */
    public java.util.List<String> getValueList(String name)
    {
        // The cast only succeeds for names registered through addStringList. The returned list is
        // the prototype's own backing list, and null (not an empty list) means nothing was given.
        ArgPrototypeList<String> list = (ArgPrototypeList<String>)get(name);
        if (list.isSet())
        {
            return list._data;
        }
        return null;
    }
    /**
     *
     * @return the value for the specified key or the passed default
     */
    public <T> T getValue(String name, T defaultValue)
    {
        // The cast is unchecked, so a wrong T only fails where the caller uses the result.
        ArgPrototype<T> prototype = (ArgPrototype<T>)get(name);
        if (prototype.isSet())
        {
            return prototype.getValue();
        }
        return defaultValue;
    }

    /**
     *
     * @return the prefab struct for data processing
     */
    public  ArgPrototype<?> get(String name)
    {
        // Unknown names throw rather than returning null, so a misspelled lookup fails at once.
        if (!_args.containsKey(name))
        {
            throw new RuntimeException("Unknown arguement name:" + name);
        }
        return _args.get(name);
    }
    /**
     * Currently has no effect
     * @param name
     */
    public void addMandatory(String name)
    {
    }

    /**
     * @return the extra (non '-') args found while processing
     */
    public ArrayList<String> getExtraArgs()
    {
        return _extraArgs;
    }
    /**
     * After all args set, runs the processing
     * if there was problems, display the help
     * @param args
     */
    public boolean process(String args[])
    {
        // Resetting state here lets the same parser run process more than once.
        this._extraArgs.clear();
        this._processedArgs = args;

        // clear out the list
        for (ArgPrototype prototype : this._args.values())
        {
            prototype.clear();
        }

        for (int argNumber = 0 ; argNumber < args.length ; argNumber++)
        {
            if (args[argNumber].startsWith("-"))
            {
                // Help is checked before name matching, so "-?" and "-help" cannot be registered
                // names while help is on. When exitWhenDone is set, usage() exits the process
                // here.
                if (_showHelp && (args[argNumber].equals("-?") || args[argNumber].equals("-help")))
                {
                    usage();
                    return false;
                }

                String nextValue = null;

                for (String key : this._args.keySet())
                {
                    // Names match case-insensitively. A dash token that matches no key is dropped:
                    // it is neither an error nor an extra arg.
                    if (("-" + key).equalsIgnoreCase(args[argNumber]))
                    {
                        ArgPrototype prototype = this._args.get(key);
                        if (prototype.hasValue())
                        {
                            if (argNumber + 1 >= args.length)
                            {
                                // This is recorded in _errors and makes process return false.
                                _errors.add("Argument '" + key + "' is missing its value");
                                missingValue(prototype);
                                return false;
                            }
                            nextValue = args[argNumber+1];
                            if (nextValue.startsWith("-"))
                            {
                                // The value token is not consumed, so the outer loop examines it
                                // next as an option. For example, with "-count -5" an error is
                                // recorded for count and "-5" is then looked up as a name, so
                                // negative numbers cannot be passed.
                                _errors.add("Argument '" + nextValue + "' to the '" + key + "' can not start with a '-'");
                                continue; // for ...
                            }
                            prototype.setValue(nextValue);
                            argNumber++; // increment the arg too...
                        }else
                        {
                            // Flags take no value token. Presence sets TRUE, and nothing on the
                            // command line can set one to false.
                            prototype.setBooleanValue();
                        }

                        break; // break out of the keyset loop
                    }
                }


            }else
            {
                this._extraArgs.add(args[argNumber]);
            }
        }

        // verify mandatory are set
        for (ArgPrototype prototype : this._args.values())
        {
            // Only the first missing mandatory name in HashMap order is reported. A value that
            // failed conversion is null, so it also counts as missing here.
            if (prototype.isMandatory() && !prototype.isSet())
            {
                missingValue(prototype);
                return false;
            }
        }
        // Extra args are checked only after every mandatory argument is present.
        if (!_expectExtraArgs && this._extraArgs.size() > 0)
        {
            extraArgsError();
            return false;
        }
        return true;
    }
    /**
     * Writes extra args to err
     */
    private void extraArgsError()
    {
        System.err.println("\nUnexpected args:");
        for (String arg : _extraArgs)
        {
            System.err.print(arg + " ");
        }
        usage();
    }

    /**
     *
     * @param prototype
     */
    private void missingValue(ArgPrototype<?> prototype)
    {
        System.err.println("\nMissing argument value: " + prototype.getName() );
        usage();
    }
    /**
     * Writes usage to err
     */
    public void usage()
    {
        System.err.println("\nUsage: " + this._progName);
        if (_args.values().size() > 0)
        {
            System.err.println("\nArgs: ");
        }
        if (_showHelp)
        {
            System.err.println("\t[-?] || [ -help]\t Show Usage");
        }
        // Entries print in HashMap order, not registration order.
        for (ArgPrototype prototype : this._args.values())
        {
            System.err.print("\t");
            if (!prototype.isMandatory())
            {
                System.err.print("[ ");
            }
            System.err.print("-" + prototype.getName());
            if (prototype.hasValue())
            {
                System.err.print(" value");
            }
            if (!prototype.isMandatory())
            {
                System.err.print(" ]");
            }
            System.err.println("\t" + prototype.getDescription());
        }
        if (this._exitWhenDone)
        {
            System.exit(1);
        }
    }

    /**
     * A null _value means "not given"; isSet and clear both rely on this.
     */
    public class ArgPrototype<T>
    {
        boolean _present;
        String _desc;
        boolean _mandatory;
        T _value;
        Class<T> _type;
        String _name;
        boolean _isTrue;

        private boolean _hasValue;

        public ArgPrototype(String name, String description , Class<T> type, boolean hasValue, boolean mandatory)
        {
            this._name = name;
            this._desc = description;
            this._hasValue = hasValue;
            this._mandatory = mandatory;
            this._type = type;
        }


        public boolean isMandatory()
        {
            return this._mandatory;
        }

        public String getName()
        {
            return this._name;
        }
        public void setBooleanValue()
        {
            this._value = (T)new Boolean(true);
        }


        public String getDescription()
        {
            return this._desc;
        }

        public void setValue(String text)
        {
            this._value = findValue(text);
        }

        public T getValue() {
            return this._value;
        }

        public boolean hasValue()
        {
            return this._hasValue;
        }

        public boolean isSet()
        {
            return this._value != null;
        }


        public void clear()
        {
            this._value = null;
        }
        protected T findValue(String text)
        {
            try {

                // The type needs a public constructor taking one String, as String, Integer and
                // Boolean have. For example, Integer with "12" gives 12; "abc" throws, the error
                // is recorded, and null is returned, so the argument stays unset.
                return _type.getConstructor(String.class).newInstance(text);

            } catch ( Exception e)
            {
                e.printStackTrace();
                _errors.add("Error processing value for '" + this._name + "' arguement - " + e.getMessage());

            }
            return null;
        }

    }

    /**
     * Each occurrence of the option appends to _data. The option is set once at least one entry
     * exists.
     */
    public class ArgPrototypeList<T> extends ArgPrototype<T> implements Iterable<T>
    {
        java.util.List<T> _data = new ArrayList<T>();
        public ArgPrototypeList(String name, String description , Class<T> type, boolean hasValue, boolean mandatory)
        {
            super(name, description, type, hasValue, mandatory);
        }
        public T getValue(int index)
        {
            return _data.get(index);
        }

        public void setValue(String text)
        {
            if (text.contains(","))
            {
               // For example, "a,b,c" adds three entries, and "a,,b" adds three with an empty
               // string in the middle. String.split drops trailing empty parts, so "a," adds only
               // "a".
               for (String part : text.split(","))
               {
                   _data.add(findValue(part));
               }
            }else
            {
                _data.add(findValue(text));
            }
        }

        public void clear()
        {
            super.clear();
            _data.clear();
        }

        public Iterator<T> iterator()
        {
            return _data.iterator();
        }

        public boolean isSet()
        {
            return !_data.isEmpty();
        }

    }


    /**
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
         StringBuffer buffer = new StringBuffer();

        // append back the processed args
        for (int i = 0 ; this._processedArgs != null && i < this._processedArgs.length ; i++)
        {
            // Tokens are joined with single spaces, so an argument containing spaces cannot be
            // told apart from two separate arguments.
            if (i > 0)
            {
                buffer.append(" ");
            }
            buffer.append(this._processedArgs[i]);
        }

        return buffer.toString();
    }

    /**
     * Will put the indicated arguement to the list of args, which expects 1 optional argument
     * @param name The name of the arguement (without the '-')
     * @param description The description to use while displaying the args in usage()
     * @see ArgPrototype<?>
     */
    public void add(String name, String description, Class<String> type, boolean mandatory)
    {
        // The type parameter is not used; this always registers a String argument that takes a
        // value.
        addString(name, description,mandatory);
    }
    /**
     * Will put the indicated arguement to the list of args, which expects 1 optional argument
     * @param name The name of the arguement (without the '-')
     * @param description The description to use while displaying the args in usage()
     * @see ArgPrototype<?>
     */
    public void addString(String name, String description, boolean mandatory)
    {
        // A later registration with the same name replaces the earlier one.
        _args.put(name, new ArgPrototype<String>(name,description, String.class,true,mandatory));
    }

    /**
     * Will put the indicated arguement to the list of args, which expects 1 optional argument
     * @param name The name of the arguement (without the '-')
     * @param description The description to use while displaying the args in usage()
     * @see ArgPrototype<?>
     */
    public void addStringList(String name, String description, boolean mandatory)
    {
        _args.put(name, new ArgPrototypeList<String>(name,description, String.class,true,mandatory));
    }

    /**
     * Will put the indicated arguement to the list of args, which expects an boolean argument if included
     * @param name The name of the arguement (without the '-')
     * @param description The description to use while displaying the args in usage()
     * @see ArgPrototype<?>
     */
    public void addBoolean(String name, String description, boolean mandatory)
    {
        _args.put(name, new ArgPrototype<Boolean>(name,description, Boolean.class,false,mandatory));
    }
    /**
     * Will put the indicated arguement to the list of args, which expects an boolean argument if included
     * @param name The name of the arguement (without the '-')
     * @param description The description to use while displaying the args in usage()
     * @see ArgPrototype<?>
     */
    public void add(String name, String description, boolean mandatory)
    {
        // This overload registers a flag with no value token.
        addBoolean(name,description,mandatory);
    }
    /**
     * Will put the indicated arguement to the list of args, which expects an integer argument
     * @param name The name of the arguement (without the '-')
     * @param description The description to use while displaying the args in usage()
     * @see ArgPrototype<?>
     */
    public void addInteger(String name, String description, boolean mandatory)
    {
        // The value is parsed with Integer's String constructor; any text it rejects leaves the
        // argument unset.
        _args.put(name, new ArgPrototype<Integer>(name,description, Integer.class,true,mandatory));
    }

    public boolean hasExtraArgs()
    {
        return this._extraArgs.size() > 0;
    }

}
