-- KEYS[1] the permit count; ARGV[1] the permits taken away.
return redis.call('decrby', KEYS[1], ARGV[1])
