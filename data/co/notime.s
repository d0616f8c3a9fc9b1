# Run when a ':' timer runs out (none of these scripts starts one).
4Time is up!,1500,false
