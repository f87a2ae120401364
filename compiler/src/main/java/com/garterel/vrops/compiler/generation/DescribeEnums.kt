/*
 * Holds the fixed choices for alert definitions, symptoms, license config and traversals as enums
 * nested in objects, so each enum's qualified path names the element it belongs to. Every enum
 * except Severity overrides toString, so interpolating a constant yields its text form rather than
 * its Kotlin name. Severity keeps the default constant name. Traversal.PathDirection.Root throws
 * instead of producing text.
 */
package com.garterel.vrops.compiler.generation

object DescribeEnums{

    object AlertDefinition{

        object State{

            object SymptomSet{
                /**
                 * Operators that join the symptoms in a set; Or renders as "or".
                 */
                enum class Operator{
                    And,
                    Or;

                    /**
                     * The when covers every constant with no else branch, so adding a constant
                     * without giving it a string is a compile error; the enums below follow the
                     * same pattern.
                     */
                    override fun toString(): String = when(this){
                        And -> "and"
                        Or -> "or"
                    }
                }

                enum class ApplyOn {
                    Self,
                    Parent,
                    Child,
                    Descendant,
                    Ancestor;

                    override fun toString(): String = when(this){
                        Self -> "self"
                        Parent -> "parent"
                        Child -> "child"
                        Descendant -> "descendant"
                        Ancestor -> "ancestor"
                    }
                }

                enum class Aggregation{
                    All,
                    Any,
                    Count,
                    Percent;

                    override fun toString(): String = when(this){
                        All -> "all"
                        Any -> "any"
                        Count -> "count"
                        Percent -> "percent"
                    }
                }
            }

            object Impact{
                enum class Key {
                    Health,
                    Risk,
                    Efficiency;

                    override fun toString(): String = when(this){
                        Health -> "health"
                        Risk -> "risk"
                        Efficiency -> "efficiency"
                    }
                }
            }
        }

        /**
         * toString yields a numeric code as text rather than a name, e.g. Storage gives "18"; the
         * codes do not follow declaration order, so ordinal cannot stand in for them.
         */
        enum class AlertType{
            Virtualization,
            Application,
            Storage,
            Hardware,
            Network;

            override fun toString(): String = when(this){
                Virtualization -> "16"
                Application -> "15"
                Storage -> "18"
                Hardware -> "17"
                Network -> "19"
            }
        }

        /**
         * Also renders as numeric codes, and these overlap with AlertType's (both use "18" and
         * "19"), so a code alone does not tell which enum it came from.
         */
        enum class AlertSubType{
            Availability,
            Capacity,
            Configuration,
            Performance,
            Compliance;

            override fun toString(): String = when(this){
                Availability -> "18"
                Capacity -> "20"
                Configuration -> "22"
                Performance -> "19"
                Compliance -> "21"
            }
        }

    }

    object Symptoms{
        object Condition{


            object Operator{


                /**
                 * Comparison operators for numeric values, rendered as symbols, e.g.
                 * GreaterThanOrEqual gives ">=".
                 */
                enum class NumericMetricOrProperty{
                    Equal,
                    GreaterThan,
                    GreaterThanOrEqual,
                    LessThan,
                    LessThanOrEqual,
                    NotEqual;

                    override fun toString(): String = when(this){
                        Equal -> "="
                        GreaterThan -> ">"
                        GreaterThanOrEqual -> ">="
                        LessThan -> "<"
                        LessThanOrEqual -> "<="
                        NotEqual -> "!="
                    }
                }

                /**
                 * Equal and NotEqual render as symbols while the other constants render as
                 * lowercase words without separators, e.g. NotStartWith gives "notstartwith".
                 */
                enum class StringProperty{
                    Contains,
                    EndsWith,
                    Equal,
                    NotContain,
                    NotEndWith,
                    NotEqual,
                    NotRegex,
                    NotStartWith,
                    Regex,
                    StartsWith;

                    override fun toString(): String = when(this){
                        Contains -> "contains"
                        EndsWith -> "endswith"
                        Equal -> "="
                        NotContain -> "notcontain"
                        NotEndWith -> "notendwith"
                        NotEqual -> "!="
                        NotRegex -> "notregex"
                        NotStartWith -> "notstartwith"
                        Regex -> "regex"
                        StartsWith -> "startswith"
                    }
                }

                /**
                 * Unlike StringProperty, equality here renders as the word "equals", and there is
                 * no negated equality constant.
                 */
                enum class MessageEvent{
                    Contains,
                    Equals,
                    NotContain,
                    NotRegex,
                    Regex;

                    override fun toString(): String = when(this){
                        Contains -> "contains"
                        Equals -> "equals"
                        NotContain -> "notcontain"
                        NotRegex -> "notregex"
                        Regex -> "regex"
                    }
                }

                /**
                 * Is and IsNot render as the same "=" and "!=" symbols used by the numeric and
                 * string property operators.
                 */
                enum class StringMetric{
                    Is,
                    IsNot;

                    override fun toString(): String = when(this){
                        Is -> "="
                        IsNot -> "!="
                    }
                }

                enum class DynamicThresholdMetricOrSuperMetric{
                    Abnormal,
                    Above,
                    Below;

                    override fun toString(): String = when(this){
                        Abnormal -> "abnormal"
                        Above -> "above"
                        Below -> "below"
                    }
                }

                /**
                 * Exists is the only constant, so this enum has a single rendering, "exists".
                 */
                enum class MetricEvent{
                    Exists;

                    override fun toString(): String = when(this){
                        Exists -> "exists"
                    }
                }
            }

            /**
             * Some renderings are abbreviations rather than lowercased names: MessageEvent gives
             * "msg_event", DynamicThresholdMetric gives "dtmetric" and DynamicThresholdSuperMetric
             * gives "dtsuper".
             */
            enum class Type{
                Metric,
                Property,
                MetricEvent,
                Fault,
                MessageEvent,
                Smart,
                DynamicThresholdMetric,
                DynamicThresholdSuperMetric;

                override fun toString(): String = when(this){
                    Metric -> "metric"
                    Property -> "property"
                    MetricEvent -> "metric_event"
                    Fault -> "fault"
                    MessageEvent -> "msg_event"
                    Smart -> "smart"
                    DynamicThresholdMetric -> "dtmetric"
                    DynamicThresholdSuperMetric -> "dtsuper"
                }
            }

            enum class ValueType {
                Numeric,
                String;

                /**
                 * The constant named String shadows kotlin.String inside this enum, which is why
                 * the return type is written fully qualified.
                 */
                override fun toString(): kotlin.String = when(this){
                    Numeric -> "numeric"
                    String -> "string"
                }
            }
        }

        /**
         * With no toString override, each constant renders as its declared name with its
         * capitalisation, e.g. "Critical".
         */
        enum class Severity {
            Critical,
            Immediate,
            Warning,
            Info,
            Automatic //TODO confirm that this is indeed the xml value
        }
    }

    object LicenseConfig {
        enum class Type {
            Metric,
            Resource;

            override fun toString(): String = when(this){
                Metric -> "metric"
                Resource -> "resource"
            }
        }
    }

    object Traversal{
        /**
         * Parent renders as "~child", the child relation with a leading tilde, rather than as
         * "parent".
         */
        enum class PathDirection{
            Root,
            Parent,
            Child;

            override fun toString(): String = when(this) {
                Child -> "child"
                Parent -> "~child"
                // Root has no text form: error throws IllegalStateException, so callers must
                // handle Root before turning a direction into a string.
                Root -> error("toString() should never be called on the root kind")
            }
        }

        /**
         * Each modifier renders with a leading slash, e.g. Skip gives "/skip".
         */
        enum class PathDirectionModifier{
            Recursive,
            Preferred,
            Skip;

            override fun toString(): String  = when(this) {
                Recursive -> "/recursive"
                Preferred -> "/preferred"
                Skip -> "/skip"
            }
        }

        /**
         * Renders as short uppercase tags that differ from the constant names, e.g.
         * AssignPermissionsOnObjectTree gives "AUTH" and AllPurposes gives "ALL".
         */
        enum class UsedFor{
            UINavigation,
            CreatingViews,
            CreatingDashboards,
            CreatingCustomGroups,
            AssignPermissionsOnObjectTree,
            AllPurposes;

            override fun toString(): String = when(this){
                UINavigation -> "NAV"
                CreatingViews -> "VIEWS"
                CreatingDashboards -> "DASHBOARD"
                CreatingCustomGroups -> "GROUP"
                AssignPermissionsOnObjectTree -> "AUTH"
                AllPurposes -> "ALL"
            }
        }
    }
}
