# Install data of the program: a system-console script that prints, for each JTAG debug node
# on the board, its instance ID and full hierarchy path, one line each:
#   <type> (INSTANCE_ID:<n>) FULL_HPATH <top>|<system>|<module> (<cable>)
# system-console (its stand-in) hands the script the nodes on standard input, as lines
# "<type> <instance id> <hierarchy path>"; argv holds the cable and the .sof file.
set cable [lindex $argv 0]
while {[gets stdin line] >= 0} {
    lassign $line type id hpath
    puts "$type (INSTANCE_ID:$id) FULL_HPATH $hpath ($cable)"
}
